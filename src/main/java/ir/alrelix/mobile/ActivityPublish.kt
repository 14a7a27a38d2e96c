/*
 * Wraps the repository's publishActivity as a suspend function value; a possibly null payload and
 * the action string are forwarded as given.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.RoomRepository
import org.json.JSONObject

internal class ActivityPublish(
    private val rooms: RoomRepository,
) : suspend (JSONObject?, String) -> JSONObject {
    override suspend fun invoke(
        payload: JSONObject?,
        action: String,
    ): JSONObject {
        return rooms.publishActivity(
            payload,
            action,
        )
    }
}
