package ir.alrelix.mobile

import ir.alrelix.mobile.model.RoomActionScope

private suspend fun participantApproveFirst(
    activity: ConnectedActivity,
    boundary: RoomActionScope?,
    id: String,
    action: String,
) {
    // Forwards boundary, which may be null, unchanged to rooms.moderate.
    activity.app.rooms.moderate(boundary, id, action)
}
