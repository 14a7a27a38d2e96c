// Stand-in for LiveKit's Android SDK, for running the app on a JVM.
package io.livekit.android.room.track

import io.livekit.android.audio.AudioBufferCallback
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import livekit.org.webrtc.RtpParameters
import livekit.org.webrtc.RtpSender

/** A microphone track. Nothing is captured, so its buffer callback is never called. */
class LocalAudioTrack internal constructor(options: LocalAudioTrackOptions) : Track(Kind.AUDIO) {
    @Volatile
    internal var options = options
        private set
    @Volatile
    private var audioBufferCallback: AudioBufferCallback? = null
    /** While published: its one encoding starts at the room's publish bitrate. */
    @Volatile
    internal var sender: RtpSender? = null

    fun applyOptions(options: LocalAudioTrackOptions): Result<Unit> {
        this.options = options
        return Result.success(Unit)
    }

    fun setAudioBufferCallback(callback: AudioBufferCallback?) {
        audioBufferCallback = callback
    }

    internal fun publishedWith(defaults: AudioTrackPublishDefaults) {
        sender = RtpSender(RtpParameters(listOf(RtpParameters.Encoding(defaults.audioBitrate))))
    }
}

/** Another member's audio. Nothing is played, so its volume goes nowhere. */
class RemoteAudioTrack internal constructor() : Track(Kind.AUDIO) {
    @Volatile
    private var volume = 1.0

    fun setVolume(volume: Double) {
        this.volume = volume
    }
}
