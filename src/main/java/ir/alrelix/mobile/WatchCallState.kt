package ir.alrelix.mobile

/**
 * Along with watchMediaGrant, this gives dock.update the latest value of both inputs.
 */
internal suspend fun GroupActivity.watchCallState() = app.callState.collect(
    CallStateCollector(this)
)
