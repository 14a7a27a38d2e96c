// Stand-in for LiveKit's Android SDK, for running the app on a JVM.
package io.livekit.android.room.participant

import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoEncoding

abstract class Participant internal constructor(internal val room: Room) {
    @JvmInline
    value class Identity(val value: String)

    @Volatile
    var identity: Identity? = null
        internal set
    @Volatile
    var name: String? = null
        internal set
    /** By track sid. */
    @Volatile
    var trackPublications: Map<String, TrackPublication> = emptyMap()
        internal set
    val isMicrophoneEnabled: Boolean get() = getTrackPublication(Track.Source.MICROPHONE)?.muted == false
    val isCameraEnabled: Boolean get() = getTrackPublication(Track.Source.CAMERA)?.muted == false
    /** Rooms on one JVM reach each other at once. */
    val connectionQuality: ConnectionQuality
        get() = if (room.state == Room.State.CONNECTED) ConnectionQuality.EXCELLENT else ConnectionQuality.UNKNOWN

    /**
     * Matches on source alone and returns the first hit, unlike LiveKit, which also guesses by
     * kind for publications of unknown source.
     */
    open fun getTrackPublication(source: Track.Source): TrackPublication? =
        trackPublications.values.firstOrNull { it.source == source }
}

enum class ConnectionQuality { EXCELLENT, GOOD, POOR, LOST, UNKNOWN }

data class AudioTrackPublishDefaults(val audioBitrate: Int?, val dtx: Boolean, val red: Boolean)

data class VideoTrackPublishDefaults(val videoEncoding: VideoEncoding?, val simulcast: Boolean = true)

class VideoTrackPublishOptions(val name: String?, val base: VideoTrackPublishDefaults)
