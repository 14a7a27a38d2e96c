// Stand-in for LiveKit's Android SDK, for running the app on a JVM.
package io.livekit.android.room.track

import android.media.AudioFormat
import io.livekit.android.audio.AudioBufferCallback
import io.livekit.android.audio.MixerAudioBufferCallback
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import livekit.org.webrtc.RtpParameters
import livekit.org.webrtc.RtpSender
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * A microphone track. While published it records silence: every 10 ms a buffer of 16-bit mono
 * 48 kHz PCM, which a [MixerAudioBufferCallback] set on it may mix into.
 */
class LocalAudioTrack internal constructor(options: LocalAudioTrackOptions) : Track(Kind.AUDIO) {
    @Volatile
    internal var options = options
        private set
    @Volatile
    private var audioBufferCallback: AudioBufferCallback? = null
    /** While published: its one encoding starts at the room's publish bitrate. */
    @Volatile
    internal var sender: RtpSender? = null
    @Volatile
    private var recording: ScheduledFuture<*>? = null

    fun applyOptions(options: LocalAudioTrackOptions): Result<Unit> {
        this.options = options
        return Result.success(Unit)
    }

    fun setAudioBufferCallback(callback: AudioBufferCallback?) {
        audioBufferCallback = callback
        synchronized(this) {
            recording?.cancel(false)
            recording = if (callback is MixerAudioBufferCallback) clock.scheduleAtFixedRate(::record, 10, 10, TimeUnit.MILLISECONDS) else null
        }
    }

    private fun record() {
        val mixer = audioBufferCallback as? MixerAudioBufferCallback ?: return
        if (sender == null) return
        mixer.onBufferRequest(ByteBuffer.allocateDirect(BUFFER_BYTES), AudioFormat.ENCODING_PCM_16BIT, 1, 48_000, BUFFER_BYTES, System.nanoTime())
    }

    internal fun publishedWith(defaults: AudioTrackPublishDefaults) {
        sender = RtpSender(RtpParameters(listOf(RtpParameters.Encoding(defaults.audioBitrate))))
    }
}

private const val BUFFER_BYTES = 960

private val clock = Executors.newSingleThreadScheduledExecutor { Thread(it, "stand-in microphone").apply { isDaemon = true } }

/** Another member's audio. Nothing is played, so its volume goes nowhere. */
class RemoteAudioTrack internal constructor() : Track(Kind.AUDIO) {
    @Volatile
    private var volume = 1.0

    fun setVolume(volume: Double) {
        this.volume = volume
    }
}
