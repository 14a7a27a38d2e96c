/*
 * Turns each camera failure signal into call state with the camera off and an error message, then
 * republishes media state with camera false and refreshes the foreground notice. Each step is
 * skipped once the service has moved on to another engine or voice session, so an old collector
 * has no effect.
 */
package ir.alrelix.mobile.call

import ir.alrelix.mobile.data.RoomMediaGrant
import ir.alrelix.mobile.media.NativeMediaEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class CameraFailureCollector(
    private val service: NativeCallService,
    private val engine: NativeMediaEngine,
    private val joinedGrant: RoomMediaGrant,
    private val scope: CoroutineScope,
) : FlowCollector<Unit> {

    override suspend fun emit(unit: Unit) {
        // The engine is compared by identity and the grant by voice session id, so events from a
        // replaced engine are dropped.
        if (service.engine !== engine || service.grant?.voiceSessionId != joinedGrant.voiceSessionId) return
        service.app.mutableCall.value = service.app.callState.value.copy(
            camera = false,
            error = "Camera stopped. Close other camera apps or reconnect the camera, then retry. Voice is unchanged.",
        )
        // A publish failure is swallowed, so the state change above stays in place and the
        // foreground step still runs.
        runCatching {
            val intent = service.app.callState.value.intent
            service.app.publishMediaState(
                mute = !intent.canPublishMicrophone(service.app.callState.value.moderatorMuted),
                deafen = service.app.callState.value.intent.deafened,
                camera = false,
            )
        }
        // The check is repeated after publishing and also requires started, so only a call that is
        // still running updates the foreground notice.
        if (service.started && service.engine === engine && service.grant?.voiceSessionId == joinedGrant.voiceSessionId) {
            runCatching {
                service.startMediaForeground(service.app.callState.value.intent.microphoneEnabled)
            }
        }
    }
}
