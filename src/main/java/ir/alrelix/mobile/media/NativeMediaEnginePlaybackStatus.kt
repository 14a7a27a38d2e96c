/*
 * Applies a device audio status to the publishing state, but only while the given mixer is still
 * the engine's active playback mixer.
 */
package ir.alrelix.mobile.media

import kotlin.jvm.internal.Ref

internal fun NativeMediaEngine.syncPlaybackStatus(mixer: Ref.ObjectRef<PlaybackAudioMixer>, status: DeviceAudioStatus) {
    val current = mixer.element ?: throw UninitializedPropertyAccessException("lateinit property mixer has not been initialized")
    // Reference identity skips reports from a mixer that has since been replaced.
    if (playbackMixer === current) {
        if (status == DeviceAudioStatus.UNAVAILABLE) stopPlaybackAudio(status)
        mutablePublishing.value = mutablePublishing.value.copy(audio = status)
    }
}
