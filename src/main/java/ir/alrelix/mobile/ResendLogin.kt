/*
 * Suspends the calling coroutine while the app's account runs resendLogin.
 */
package ir.alrelix.mobile

internal suspend fun ConnectedActivity.resendLogin() {
    app.account.resendLogin()
}
