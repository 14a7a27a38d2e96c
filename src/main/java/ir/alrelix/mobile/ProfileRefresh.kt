/*
 * Suspends the caller until the account component has refreshed its profile.
 */
package ir.alrelix.mobile

internal suspend fun NativeApplication.profileRefresh() {
    account.refreshProfile()
}
