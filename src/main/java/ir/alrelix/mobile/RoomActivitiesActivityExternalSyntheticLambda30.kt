/*
 * A no-argument function that returns RoomActivitiesActivity.musicLambda18 applied to the stored
 * activity.
 */
package ir.alrelix.mobile

class RoomActivitiesActivityExternalSyntheticLambda30(val activity: RoomActivitiesActivity) : Function0<Any?> {
    override fun invoke(): Any? {
        return RoomActivitiesActivity.musicLambda18(this.activity)
    }
}
