/*
 * Suspending activity extension that passes the token straight to
 * app.accountSync.importSavedRooms.
 */
package ir.alrelix.mobile

internal suspend fun AccountSettingsActivity.importSavedRooms(token: String) {
  app.accountSync.importSavedRooms(token)
}
