/*
 * Suspends the caller while the account sync component refreshes, as an application extension.
 */
package ir.alrelix.mobile

internal suspend fun NativeApplication.accountSyncRefresh() {
    accountSync.refresh()
}
