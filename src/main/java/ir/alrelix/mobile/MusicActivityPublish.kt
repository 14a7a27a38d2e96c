/*
 * Passes a music activity payload to the activities repository; nothing is returned to the caller.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.RoomActivitiesRepository
import org.json.JSONObject

internal class MusicActivityPublish(
    private val activities: RoomActivitiesRepository,
) : (JSONObject) -> Unit {
    override fun invoke(payload: JSONObject) {
        activities.music(payload)
    }
}
