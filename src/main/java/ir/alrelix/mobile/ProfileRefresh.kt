package ir.alrelix.mobile

/**
 * Any exception thrown by refreshProfile propagates to the caller unchanged.
 */
private suspend fun NativeApplication.profileRefresh() {
    account.refreshProfile()
}
