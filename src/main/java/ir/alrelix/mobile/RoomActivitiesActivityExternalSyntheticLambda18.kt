/*
 * A no-argument function that returns RoomActivitiesActivity.musicLambda16 applied to the stored
 * activity.
 */
package ir.alrelix.mobile

class RoomActivitiesActivityExternalSyntheticLambda18(val activity: RoomActivitiesActivity) : Function0<Any?> {
    override fun invoke(): Any? {
        return RoomActivitiesActivity.musicLambda16(this.activity)
    }
}
