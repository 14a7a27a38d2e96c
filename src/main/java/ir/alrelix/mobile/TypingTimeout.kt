/*
 * Clears the typing flag three seconds after scheduling, unless the session, current room or
 * conversation epoch changed meanwhile.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.AccountSnapshot
import ir.alrelix.mobile.data.RoomSnapshot
import ir.alrelix.mobile.model.RoomSummary
import kotlinx.coroutines.delay

internal suspend fun typingTimeout(
    activity: ConnectedActivity,
    token: String,
    summary: RoomSummary,
    epoch: String,
) {
    delay(3_000)
    val account = activity.app.account.state.value as AccountSnapshot
    if (token != account.session?.token) return
    val room = activity.app.rooms.state.value as RoomSnapshot
    // The epoch comparison ignores timers left over from an earlier conversation in the same room.
    if (room.current?.id == summary.id && activity.app.rooms.conversationEpoch == epoch) {
        activity.app.rooms.setTyping(false)
    }
}
