/*
 * A one-argument function that calls RoomActivitiesActivity.gamesLambda54Lambda53 with the stored
 * activity, key and label, then the incoming string, and returns its result.
 */
package ir.alrelix.mobile

class RoomActivitiesActivityExternalSyntheticLambda17(val activity: RoomActivitiesActivity, val key: String, val label: String) : Function1<String, Any?> {
    override fun invoke(obj: String): Any? {
        return RoomActivitiesActivity.gamesLambda54Lambda53(this.activity, this.key, this.label, obj)
    }
}
