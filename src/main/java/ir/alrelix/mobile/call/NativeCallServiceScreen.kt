/*
 * Clears the sharing flag and publishes it, ignoring failures, only while the given engine and
 * voice session are still current.
 */
package ir.alrelix.mobile.call

import ir.alrelix.mobile.media.NativeMediaEngine

internal suspend fun NativeCallService.stopScreenSharing(
    media: NativeMediaEngine,
    expected: String,
) {
    if (engine !== media || grant?.voiceSessionId != expected) return
    app.mutableCall.value = app.callState.value.copy(
        sharing = false,
    )
    runCatching { app.publishScreenSharing(false) }
}
