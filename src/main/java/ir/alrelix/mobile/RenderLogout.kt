/*
 * Suspends while app.account.logout runs; it adds no logic of its own.
 */
package ir.alrelix.mobile

internal suspend fun AuthActivity.renderLogout() {
    app.account.logout()
}
