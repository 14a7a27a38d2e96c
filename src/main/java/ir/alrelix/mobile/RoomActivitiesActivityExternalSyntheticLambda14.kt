/*
 * A one-argument function that pairs each incoming string with the stored activity and JSONObject
 * and returns what RoomActivitiesActivity.gamesLambda60Lambda57 returns.
 */
package ir.alrelix.mobile

import org.json.JSONObject

class RoomActivitiesActivityExternalSyntheticLambda14(val activity: RoomActivitiesActivity, val json: JSONObject) : Function1<String, Any?> {
    override fun invoke(obj: String): Any? {
        return RoomActivitiesActivity.gamesLambda60Lambda57(this.activity, this.json, obj)
    }
}
