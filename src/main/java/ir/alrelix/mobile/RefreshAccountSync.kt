/*
 * Suspending activity extension that passes the token straight to app.accountSync.refresh.
 */
package ir.alrelix.mobile

internal suspend fun AccountSettingsActivity.refreshAccountSync(token: String) {
  app.accountSync.refresh(token)
}
