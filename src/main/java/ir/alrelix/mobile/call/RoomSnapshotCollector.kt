/*
 * Applies moderator mute changes from room snapshots to the active room call. Call state is
 * updated first, then the media engine, then media state is republished. If applying fails, an
 * error is reported instead.
 */
package ir.alrelix.mobile.call

import ir.alrelix.mobile.data.RoomSnapshot
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal class RoomSnapshotCollector(
    private val service: NativeCallService,
) : FlowCollector<RoomSnapshot> {
    override suspend fun emit(value: RoomSnapshot) {
        val grant = service.grant ?: return
        val media = service.engine ?: return
        // Only grants of kind room whose room id matches the snapshot's current room are handled;
        // anything else is ignored.
        if (grant.kind != "room" || value.current?.id != grant.roomId) return
        val moderatorMuted = value.current.moderatorMuted.contains(grant.userId)
        val app = service.app
        // An unchanged mute status returns early, so repeated snapshots neither reapply nor
        // republish.
        if (moderatorMuted == app.callState.value.moderatorMuted) return
        app.mutableCall.value = app.callState.value.copy(moderatorMuted = moderatorMuted)
        try {
            media.setModeratorMuted(moderatorMuted)
            // The engine or session may change during setModeratorMuted, so publishing is skipped
            // once the call has been replaced.
            if (service.engine === media && service.grant?.voiceSessionId == grant.voiceSessionId) {
                app.publishMediaState(
                    !app.callState.value.intent.canPublishMicrophone(moderatorMuted),
                    app.callState.value.intent.deafened,
                    app.callState.value.camera,
                )
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the generic handler below cannot swallow it.
            throw error
        } catch (_: Exception) {
            // On failure the moderator flag set above is kept, and the error is shown only if this
            // engine is still current.
            if (service.engine === media) app.mutableCall.value = app.callState.value.copy(
                error = "Microphone state could not be applied. Your own mute setting was kept.",
            )
        }
    }
}
