/*
 * A Runnable that, when run, passes its activity to RoomActivitiesActivity.musicLambda37.
 */
package ir.alrelix.mobile

class RoomActivitiesActivityExternalSyntheticLambda23(val activity: RoomActivitiesActivity) : Runnable {
    override fun run() {
        RoomActivitiesActivity.musicLambda37(this.activity)
    }
}
