// Stand-in for LiveKit's Android SDK, for running the app on a JVM.
package io.livekit.android.audio

import android.media.AudioPlaybackCaptureConfiguration
import android.media.projection.MediaProjection
import java.nio.ByteBuffer

/** What a local audio track hands its buffers to. Nothing is captured here, so no buffer comes. */
interface AudioBufferCallback

/** Mixes what [onBufferRequest] returns into each buffer of the track it is set on. */
abstract class MixerAudioBufferCallback : AudioBufferCallback {
    class BufferResponse(val byteBuffer: ByteBuffer?)

    abstract fun onBufferRequest(
        originalBuffer: ByteBuffer,
        audioFormat: Int,
        channelCount: Int,
        sampleRate: Int,
        bytesRead: Int,
        captureTimeNs: Long,
    ): BufferResponse?
}

/**
 * The audio other apps play, through [mediaProjection]. The capture configuration is built as for
 * recording, but nothing is recorded: each request gets silence.
 */
class ScreenAudioCapturer(
    mediaProjection: MediaProjection,
    captureConfigurator: (AudioPlaybackCaptureConfiguration.Builder) -> Unit,
) {
    private val configuration = AudioPlaybackCaptureConfiguration.Builder(mediaProjection).also(captureConfigurator).build()
    var gain = 1f
    @Volatile
    private var released = false

    fun onBufferRequest(
        originalBuffer: ByteBuffer,
        audioFormat: Int,
        channelCount: Int,
        sampleRate: Int,
        bytesRead: Int,
        captureTimeNs: Long,
    ): MixerAudioBufferCallback.BufferResponse? =
        if (released) null else MixerAudioBufferCallback.BufferResponse(ByteBuffer.allocateDirect(bytesRead))

    fun releaseAudioResources() {
        released = true
    }
}
