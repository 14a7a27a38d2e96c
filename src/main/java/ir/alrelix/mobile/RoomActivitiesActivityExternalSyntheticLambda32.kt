/*
 * A no-argument function that returns RoomActivitiesActivity.musicLambda20 applied to the stored
 * activity.
 */
package ir.alrelix.mobile

class RoomActivitiesActivityExternalSyntheticLambda32(val activity: RoomActivitiesActivity) : Function0<Any?> {
    override fun invoke(): Any? {
        return RoomActivitiesActivity.musicLambda20(this.activity)
    }
}
