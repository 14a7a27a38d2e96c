/*
 * Pushes each emitted call state, with the current media grant value, into the dock.
 */
package ir.alrelix.mobile

internal suspend fun CreatePostActivity.watchCallState() {
    app.callState.collect { call ->
        dock.update(call, app.mediaGrant.value)
    }
}
