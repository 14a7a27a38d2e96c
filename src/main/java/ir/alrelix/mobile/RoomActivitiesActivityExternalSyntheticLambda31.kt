/*
 * A no-argument function that returns RoomActivitiesActivity.musicLambda19 applied to the stored
 * activity.
 */
package ir.alrelix.mobile

class RoomActivitiesActivityExternalSyntheticLambda31(val activity: RoomActivitiesActivity) : Function0<Any?> {
    override fun invoke(): Any? {
        return RoomActivitiesActivity.musicLambda19(this.activity)
    }
}
