/*
 * Adapts a room acknowledgement into a suspend function value: the room id, action scope and JSON
 * data go unchanged to the repository's activityAck, whose JSON reply is returned.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.RoomRepository
import ir.alrelix.mobile.model.RoomActionScope
import org.json.JSONObject

internal class ActivityAckCall(
    private val rooms: RoomRepository,
) : suspend (String, RoomActionScope, JSONObject) -> JSONObject {
    override suspend fun invoke(
        roomId: String,
        action: RoomActionScope,
        data: JSONObject,
    ): JSONObject {
        return rooms.activityAck(
            roomId,
            action,
            data,
        )
    }
}
