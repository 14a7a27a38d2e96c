// Stand-in for LiveKit's Android SDK, for running the app on a JVM.
package io.livekit.android.events

import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import kotlinx.coroutines.flow.SharedFlow

interface EventListenable<out T> {
    /** Hot: a collector sees only the events emitted after it started. */
    val events: SharedFlow<T>
}

suspend fun <T> EventListenable<T>.collect(collector: suspend (T) -> Unit): Nothing =
    events.collect { collector(it) }

sealed class RoomEvent {
    class ParticipantConnected(val participant: RemoteParticipant) : RoomEvent()
    class ParticipantDisconnected(val participant: RemoteParticipant) : RoomEvent()
    class TrackPublished(val publication: TrackPublication, val participant: Participant) : RoomEvent()
    class TrackUnpublished(val publication: TrackPublication, val participant: Participant) : RoomEvent()
    class TrackMuted(val publication: TrackPublication, val participant: Participant) : RoomEvent()
    class TrackUnmuted(val publication: TrackPublication, val participant: Participant) : RoomEvent()
    class TrackSubscribed(
        val track: Track,
        val publication: RemoteTrackPublication,
        val participant: RemoteParticipant,
    ) : RoomEvent()
    class TrackUnsubscribed(
        val track: Track,
        val publication: RemoteTrackPublication,
        val participant: RemoteParticipant,
    ) : RoomEvent()
    class DataReceived(val data: ByteArray, val participant: RemoteParticipant?, val topic: String?) : RoomEvent()
    /** Not emitted here: with no audio, nobody speaks. */
    class ActiveSpeakersChanged(val speakers: List<Participant>) : RoomEvent()
    /** Not emitted here: rooms on one JVM never lose their connection. */
    class Reconnecting : RoomEvent()
    /** Not emitted here, see [Reconnecting]. */
    class Reconnected : RoomEvent()
    class Disconnected(val reason: DisconnectReason) : RoomEvent()
}

enum class DisconnectReason {
    CLIENT_INITIATED,
    /** The same identity joined the room again, from another Room. */
    DUPLICATE_IDENTITY,
}
