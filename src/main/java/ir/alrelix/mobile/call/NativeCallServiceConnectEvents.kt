/*
 * Mirrors LiveKit room events into the app's call state for one media engine and grant. Each event
 * builds a new state from the current one and recomputes microphone flags. It then merges the
 * engine's stream presence and publishes the result. For direct-message grants it also launches
 * reconnect or teardown handling on the service scope.
 */
package ir.alrelix.mobile.call

import io.livekit.android.events.RoomEvent
import ir.alrelix.mobile.data.RoomMediaGrant
import ir.alrelix.mobile.media.NativeMediaEngine
import ir.alrelix.mobile.media.StreamPresence
import kotlinx.coroutines.launch

internal suspend fun NativeCallService.collectConnectEvents(
    media: NativeMediaEngine,
    grant: RoomMediaGrant,
) {
    // An event is dropped unless this engine is still the service's engine and the grant's voice
    // session is still current, so a replaced call cannot overwrite state.
    media.room.events.events.collect { event ->
        if (engine !== media || this.grant?.voiceSessionId != grant.voiceSessionId) return@collect
        var next = app.callState.value
        // The speaker set keeps only identities with the microphone enabled, capped at 200.
        // Reconnecting and Disconnected clear speakers and streams, and only Reconnected clears
        // the error.
        when (event) {
            is RoomEvent.ActiveSpeakersChanged -> next = next.copy(
                speaking = event.speakers
                    .filter { it.isMicrophoneEnabled }
                    .mapNotNull { it.identity?.value }
                    .take(200)
                    .toSet(),
            )
            is RoomEvent.Reconnecting -> next = next.copy(
                status = "recovering",
                speaking = emptySet(),
                streams = StreamPresence(),
            )
            is RoomEvent.Reconnected -> next = next.copy(status = "connected", error = null)
            is RoomEvent.Disconnected -> next = next.copy(
                status = "failed",
                camera = false,
                sharing = false,
                error = "Voice connection ended. Retry when ready.",
                speaking = emptySet(),
                streams = StreamPresence(),
            )
            else -> Unit
        }
        // The microphone map is rebuilt on every event, speaker changes included, from remote plus
        // local participants and capped at 200 entries. Any status other than connected, such as
        // recovering, yields an empty map.
        next = next.copy(
            microphones = if (next.status == "connected") {
                (media.room.remoteParticipants.values.toList() + media.room.localParticipant)
                    .mapNotNull { participant -> participant.identity?.value?.to(participant.isMicrophoneEnabled) }
                    .take(200)
                    .toMap()
            } else {
                emptyMap()
            },
        )
        // The engine's current stream presence is applied after the event's own changes, just
        // before the state is published.
        app.mutableCall.value = next.withStreamPresence(media.streamPresence.value)
        // Direct-message follow-ups run in separate coroutines on the service scope, so reconnect
        // or teardown work never suspends this collector.
        if (grant.kind == "dm" && event is RoomEvent.Reconnecting) scope.launch { reconnectDmCall(grant) }
        if (grant.kind == "dm" && event is RoomEvent.Reconnected) scope.launch { handleDmReconnected(grant) }
        if (grant.kind == "dm" && event is RoomEvent.Disconnected) scope.launch { handleDmDisconnected(grant) }
        // Speaker changes are too frequent to refresh the notification for.
        if (started && event !is RoomEvent.ActiveSpeakersChanged) updateNotification()
    }
}
