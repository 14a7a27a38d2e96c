/*
 * Replaces the current room with a parsed update and recomputes the session user's permissions for
 * it.
 */
package ir.alrelix.mobile.data

import ir.alrelix.mobile.model.RoomPermissions
import ir.alrelix.mobile.model.RoomSummary

import org.json.JSONObject

internal suspend fun RoomRepository.updateRoom(value: JSONObject, record: SessionRecord) {
    // Reads the room nested under "room" or the payload itself; updates for any other room are
    // dropped.
    val room = withIdentities((value.optJSONObject("room") ?: value).let(RoomSummary::parse))
    if (room.id != mutable.value.current?.id) return
    mutable.value = mutable.value.copy(
        current = room,
        permissions = RoomPermissions.fromRoom(room, record.userId)
    )
}
