// Stand-in for LiveKit's Android SDK, for running the app on a JVM.
package io.livekit.android.room.participant

import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.RemoteTrackPublication

/** Another member of the room, as [room] sees it: a mirror of that member's local participant. */
class RemoteParticipant internal constructor(room: Room, internal val origin: LocalParticipant) : Participant(room) {
    init {
        identity = origin.identity
        name = origin.name
    }

    internal fun add(publication: LocalTrackPublication): RemoteTrackPublication =
        RemoteTrackPublication(publication, this).also { trackPublications = trackPublications + (it.sid to it) }

    internal fun remove(sid: String): RemoteTrackPublication? =
        (trackPublications[sid] as RemoteTrackPublication?)?.also { trackPublications = trackPublications - sid }

    /** When this room disconnects: received tracks stop, without events. */
    internal fun drop() {
        trackPublications.values.forEach { (it as RemoteTrackPublication).detach() }
        trackPublications = emptyMap()
    }
}
