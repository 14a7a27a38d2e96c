/*
 * Expires manual activity if needed, then runs a non-forced account refresh.
 */
package ir.alrelix.mobile

internal suspend fun NativeApplication.refreshAfterResume() {
    manualActivity.expireIfNeeded()
    accountSync.refresh(force = false)
}
