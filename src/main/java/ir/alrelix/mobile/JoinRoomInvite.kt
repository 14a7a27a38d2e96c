package ir.alrelix.mobile

import ir.alrelix.mobile.model.DirectMessage
import ir.alrelix.mobile.model.RoomActionScope
import ir.alrelix.mobile.model.RoomSummary

/**
 * Joins the invited room, but only while this activity still owns the action's scope.
 */
internal suspend fun ConnectedActivity.joinRoomInvite(
    boundary: RoomActionScope,
    known: RoomSummary,
    secret: String,
    message: DirectMessage,
) {
    // A stale scope ends here quietly, with no join and no error.
    if (!ownsRoomAction(boundary)) return
    app.rooms.join(known, secret, false, inviteMessageId = message.id)
}
