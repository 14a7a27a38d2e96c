/*
 * Joins a room with the given password, but only while the activity still owns the given action
 * scope.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.RoomActionScope
import ir.alrelix.mobile.model.RoomSummary

internal suspend fun passwordRoomJoin(
    activity: ConnectedActivity,
    boundary: RoomActionScope,
    room: RoomSummary,
    value: String,
) {
    if (activity.ownsRoomAction(boundary)) activity.app.rooms.join(room, value, false)
}
