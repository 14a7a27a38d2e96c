/*
 * No-argument function returning RoomActivitiesActivity.onCreateLambda10's result for the captured
 * activity.
 */
package ir.alrelix.mobile

class RoomActivitiesActivityExternalSyntheticLambda8(private val activity: RoomActivitiesActivity) : () -> Any? {
    override fun invoke(): Any? = RoomActivitiesActivity.onCreateLambda10(activity)
}
