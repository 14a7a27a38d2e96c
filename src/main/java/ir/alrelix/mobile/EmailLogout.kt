/*
 * Suspends while app.account logs out; nothing on the activity is touched.
 */
package ir.alrelix.mobile

internal suspend fun ConnectedActivity.logoutEmail() {
    app.account.logout()
}
