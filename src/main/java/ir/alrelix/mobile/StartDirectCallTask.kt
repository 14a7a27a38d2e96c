/*
 * Leaves the current room for the call and then starts a direct call, checking before and after
 * leaving that the request still applies.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.SessionRecord
import ir.alrelix.mobile.model.PublicUser
import ir.alrelix.mobile.model.RoomActionScope

internal class StartDirectCallTask(
    private val activity: ConnectedActivity,
    private val boundary: RoomActionScope,
    private val owner: SessionRecord,
    private val peer: PublicUser,
    private val video: Boolean,
) {
    suspend fun execute() {
        if (!activity.startDirectCallCurrent(owner, peer) || !activity.ownsRoomAction(boundary)) return
        val left = activity.app.rooms.leaveForCall(owner.token)
        // Rechecked because state may change while the leave call suspends; no call starts if
        // leaving failed.
        if (left && activity.startDirectCallCurrent(owner, peer)) activity.app.directCalls.start(peer, video, owner.token)
    }
}
