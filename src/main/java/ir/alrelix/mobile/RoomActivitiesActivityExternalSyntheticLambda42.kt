package ir.alrelix.mobile

import org.json.JSONObject

/**
 * The String argument precedes the JSONObject, matching gamesLambda60's parameter order.
 */
class RoomActivitiesActivityExternalSyntheticLambda42(val activity: RoomActivitiesActivity) : Function2<String, JSONObject, Any?> {
    override fun invoke(obj: String, obj2: JSONObject): Any? {
        return RoomActivitiesActivity.gamesLambda60(this.activity, obj, obj2)
    }
}
