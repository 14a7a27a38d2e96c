// Stand-in for LiveKit's Android SDK, for running the app on a JVM.
package io.livekit.android.room.track

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.RoomDirectory
import io.livekit.android.room.participant.RemoteParticipant

abstract class TrackPublication internal constructor(val sid: String, val kind: Track.Kind, val source: Track.Source) {
    abstract val track: Track?
    abstract val muted: Boolean
}

class LocalTrackPublication internal constructor(sid: String, source: Track.Source, override val track: Track) :
    TrackPublication(sid, track.kind, source) {
    @Volatile
    override var muted = false
        internal set
}

/** Another member's publication; its track exists while subscribed. */
class RemoteTrackPublication internal constructor(
    internal val origin: LocalTrackPublication,
    private val participant: RemoteParticipant,
) : TrackPublication(origin.sid, origin.kind, origin.source) {
    override val muted: Boolean get() = origin.muted
    @Volatile
    override var track: Track? = null
        private set
    /** What was last asked with [setSubscribed]. */
    @Volatile
    var isDesired = false
        private set
    val subscribed: Boolean get() = track != null
    @Volatile
    internal var enabled = true
        private set
    private var videoDimensions: Track.Dimensions? = null

    fun setSubscribed(subscribed: Boolean) {
        synchronized(RoomDirectory) {
            isDesired = subscribed
            val room = participant.room
            if (!subscribed) {
                unsubscribe()
            } else if (track == null && room.state == Room.State.CONNECTED && participant.trackPublications[sid] === this) {
                val received = when (val source = origin.track) {
                    is VideoTrack -> RemoteVideoTrack(source, this)
                    else -> RemoteAudioTrack()
                }
                track = received
                room.emit(RoomEvent.TrackSubscribed(received, this, participant))
            }
        }
    }

    /** A disabled video publication stays subscribed but receives no frames. */
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    /** Frames are relayed as the publisher makes them: there is only one layer to pick. */
    fun setVideoDimensions(dimensions: Track.Dimensions) {
        videoDimensions = dimensions
    }

    internal fun unsubscribe() {
        val received = track ?: return
        detach()
        participant.room.emit(RoomEvent.TrackUnsubscribed(received, this, participant))
    }

    internal fun detach() {
        (track as? RemoteVideoTrack)?.detach()
        track = null
    }
}
