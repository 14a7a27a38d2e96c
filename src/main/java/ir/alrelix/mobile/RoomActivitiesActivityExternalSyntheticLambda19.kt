/*
 * A Runnable that, when run, passes its activity to RoomActivitiesActivity.musicLambda32.
 */
package ir.alrelix.mobile

class RoomActivitiesActivityExternalSyntheticLambda19(val activity: RoomActivitiesActivity) : Runnable {
    override fun run() {
        RoomActivitiesActivity.musicLambda32(this.activity)
    }
}
