/*
 * Starts the upload screen's collectors in the given scope, one coroutine each for rendering,
 * session, action boundary and outbox observation. Two more keep the dock in step with call state
 * and media grant, each reading the other flow's current value. Only call-state changes also
 * recapture the action scope and re-render.
 */
package ir.alrelix.mobile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RoomMusicUploadActivityOnStartScope(
    private val activity: RoomMusicUploadActivity
) {
    fun CoroutineScope.startCollectors() {
        launch { activity.render() }
        launch { activity.observeSession() }
        launch { activity.observeActionBoundary() }
        launch { activity.observeOutbox() }
        launch {
            activity.app.callState.collect { callState ->
                activity.dock.update(
                    callState,
                    activity.app.mediaGrant.value
                )
                activity.captureActionScope()
                activity.render()
            }
        }
        launch {
            activity.app.mediaGrant.collect { grant ->
                activity.dock.update(activity.app.callState.value, grant)
            }
        }
    }
}
