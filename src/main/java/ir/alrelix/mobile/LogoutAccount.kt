/*
 * Suspending activity extension that delegates entirely to app.account.logout.
 */
package ir.alrelix.mobile

internal suspend fun AccountSettingsActivity.logoutAccount() {
  app.account.logout()
}
