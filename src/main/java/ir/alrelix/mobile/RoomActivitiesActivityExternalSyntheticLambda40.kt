package ir.alrelix.mobile

/**
 * A three-argument function that takes two strings and a boolean, passes them after the stored
 * activity to RoomActivitiesActivity.gamesLambda54, and returns its result.
 */
class RoomActivitiesActivityExternalSyntheticLambda40(val activity: RoomActivitiesActivity) : Function3<String, String, Boolean, Any?> {
    override fun invoke(obj: String, obj2: String, obj3: Boolean): Any? {
        return RoomActivitiesActivity.gamesLambda54(this.activity, obj, obj2, obj3)
    }
}
