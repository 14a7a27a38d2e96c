/*
 * Applies each room event to a NativeMediaEngine, keeping its local and remote track lists,
 * subscriptions, viewer bookkeeping and audio state in step with the room. Every event handled
 * while the engine is open ends with receive volume and stream presence being reapplied, so those
 * two steps run even for events the when block ignores.
 */
package ir.alrelix.mobile.media

import io.livekit.android.events.RoomEvent
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

private class RoomEventCollector(private val engine: NativeMediaEngine) : FlowCollector<RoomEvent> {
  override suspend fun emit(event: RoomEvent) {
    // A closed engine gets no updates at all, not even the volume and presence refresh at the end.
    if (engine.closed) {
      return
    }
    when (event) {
      is RoomEvent.TrackSubscribed,
      is RoomEvent.TrackUnsubscribed,
      -> {
        engine.refreshRemoteTracks()
        engine.updateSubscriptions()
      }
      is RoomEvent.ParticipantDisconnected -> {
        val identity = event.participant.identity?.value
        if (identity != null) {
          engine.viewerRegistry.remove(identity)
          engine.lastViewerReplies.remove(identity)
        }
        engine.refreshRemoteTracks()
        engine.updateSubscriptions()
      }
      is RoomEvent.TrackPublished,
      is RoomEvent.TrackUnpublished,
      is RoomEvent.TrackMuted,
      is RoomEvent.TrackUnmuted,
      is RoomEvent.ParticipantConnected,
      -> {
        engine.refreshLocalTracks()
        engine.refreshRemoteTracks()
        engine.updateSubscriptions()
      }
      is RoomEvent.Reconnecting -> {
        // Track lists stay as they are while reconnecting; only Disconnected empties them.
        engine.stopPlaybackAudio(DeviceAudioStatus.RECONNECTING)
        engine.viewerRegistry.clear()
        engine.lastViewerReplies.clear()
      }
      is RoomEvent.Disconnected -> {
        engine.stopScreenShare()
        engine.releasePublishedCamera()
        engine.mutableTracks.value = emptyList()
        engine.mutableLocalTracks.value = emptyList()
        engine.viewerRegistry.clear()
        engine.lastViewerReplies.clear()
      }
      is RoomEvent.Reconnected -> {
        engine.refreshLocalTracks()
        engine.refreshRemoteTracks()
        engine.updateSubscriptions()
        // Launched in the engine's scope rather than awaited, so event collection is not held up
        // by peer capture.
        engine.scope.launch {
          engine.capturePublisherPeers(allowRestart = false)
          engine.refreshDeviceAudioStatus()
        }
      }
      is RoomEvent.DataReceived -> engine.receiveViewers(event)
      else -> Unit
    }
    engine.applyReceiveVolume()
    if (event is RoomEvent.ParticipantConnected) {
      // Forget any earlier viewer state of the newcomer and ask who is watching.
      val viewerIdentity = event.participant.identity?.value
      if (viewerIdentity != null) {
        engine.viewerRegistry.remove(viewerIdentity)
        engine.lastViewerReplies.remove(viewerIdentity)
      }
      // A connected participant passes through the track refresh branch above and then this viewer
      // reset.
      engine.publishWatching(request = true)
    }
    engine.refreshStreamPresence()
  }
}
