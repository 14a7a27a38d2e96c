/*
 * Starts parallel collectors in the given scope that keep the activity in step with call state,
 * media grant and, for conversations, social and room state.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.RoomMediaGrant
import ir.alrelix.mobile.model.RecordedPlayback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

class OnStartLauncher(
    private val activity: RecordedMediaActivity
) {
    fun launchAll(scope: CoroutineScope) {
        scope.launch { observeFirst(activity) }
        scope.launch { observeSecond(activity) }
        scope.launch { observeThird(activity) }
        scope.launch {
            activity.app.callState.collect { snapshot ->
                val ownsAudio = RecordedPlayback.callOwnsAudio(snapshot.status)
                // Only a change in call audio ownership pauses the player, then reconfigures audio
                // and updates the activity.
                if (ownsAudio != activity.callAudio) {
                    activity.player?.pause()
                    activity.callAudio = ownsAudio
                    activity.configureAudio()
                    activity.update()
                }
                // Each call snapshot is paired with the current grant; the grant collector below
                // pairs the other way, so either flow refreshes the dock.
                activity.dock.update(snapshot, activity.app.mediaGrant.value)
            }
        }
        scope.launch {
            activity.app.mediaGrant.collect { grant ->
                activity.dock.update(activity.app.callState.value, grant)
            }
        }
        if (activity.conversation) {
            scope.launch {
                activity.app.social.state.collect {
                    // Any social or room emission rechecks ownership and revokes once
                    // attachmentOwned returns false.
                    if (!activity.attachmentOwned()) activity.revoke()
                }
            }
            scope.launch {
                activity.app.rooms.state.collect {
                    if (!activity.attachmentOwned()) activity.revoke()
                }
            }
        }
    }
}
