/*
 * Feeds captured device playback audio into LiveKit's mixer callback, checking each buffer before
 * handing it to a ScreenAudioCapturer and reporting status changes. Each request validates the
 * buffer and fixes the format from the first accepted one. It then asks the capturer for a
 * response and records the read time so stalled() can detect silence. An invalid or changed
 * format, or a capturer failure, closes the mixer and reports UNAVAILABLE, while the first success
 * reports ACTIVE once. The released flag is shared by close() and every request, so after closing
 * every request returns null.
 */
package ir.alrelix.mobile.media

import android.media.AudioAttributes
import android.media.AudioPlaybackCaptureConfiguration
import android.media.projection.MediaProjection
import android.os.SystemClock
import io.livekit.android.audio.MixerAudioBufferCallback
import io.livekit.android.audio.ScreenAudioCapturer
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

internal class PlaybackAudioMixer(
    projection: MediaProjection,
    private val status: (DeviceAudioStatus) -> Unit,
) : MixerAudioBufferCallback(), AutoCloseable {
    private var format: PlaybackBufferFormat? = null
    private val released = AtomicBoolean(false)
    /**
     * Set by the first successful buffer, so ACTIVE is reported only once per mixer.
     */
    private val reported = AtomicBoolean(false)
    private val health = PlaybackAudioHealth(SystemClock.elapsedRealtime())
    private val capturer =
        ScreenAudioCapturer(projection) { builder: AudioPlaybackCaptureConfiguration.Builder ->
            // Capture media, game and unknown playback, excluding this app's own audio.
            builder
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                .excludeUid(android.os.Process.myUid())
        }.apply { gain = 0.35f }

    override fun onBufferRequest(
        originalBuffer: ByteBuffer, audioFormat: Int, channelCount: Int,
        sampleRate: Int, bytesRead: Int, captureTimeNs: Long,
    ): BufferResponse? {
        if (released.get()) return null
        val bufferFormat = PlaybackBufferFormat(audioFormat, channelCount, sampleRate)
        // Rejects a buffer whose format differs from the one stored by an earlier request.
        if (
            !bufferFormat.valid(bytesRead, originalBuffer.capacity()) ||
                format?.let { it != bufferFormat } == true
        ) {
            fail()
            return null
        }
        format = bufferFormat
        val response =
            try {
                capturer.onBufferRequest(
                    originalBuffer, audioFormat, channelCount, sampleRate,
                    bytesRead, captureTimeNs,
                )
            } catch (e: Exception) {
                // A thrown exception is handled like a null response, so it also fails the mixer
                // below.
                null
            }
        // Checked again because close() may run during the capturer call, and a response made
        // after release is dropped.
        if (released.get()) return null
        if (response == null) {
            fail()
            return null
        }
        health.read(SystemClock.elapsedRealtime())
        val ready = reported.compareAndSet(false, true)
        if (ready) {
            // Errors from the status callback are swallowed so they cannot break the audio path.
            runCatching { status(DeviceAudioStatus.ACTIVE) }
        }
        return response
    }

    fun stalled() = health.expired(SystemClock.elapsedRealtime())

    private fun fail() {
        close()
        runCatching { status(DeviceAudioStatus.UNAVAILABLE) }
    }

    override fun close() {
        if (released.compareAndSet(false, true)) {
            runCatching { capturer.releaseAudioResources() }
        }
    }
}
