/*
 * Suspends the calling coroutine while the app's account runs logout.
 */
package ir.alrelix.mobile

internal suspend fun ConnectedActivity.logout() {
    app.account.logout()
}
