/*
 * A Runnable that, when run, passes its activity to RoomActivitiesActivity.musicLambda23.
 */
package ir.alrelix.mobile

class RoomActivitiesActivityExternalSyntheticLambda34(val activity: RoomActivitiesActivity) : Runnable {
    override fun run() {
        RoomActivitiesActivity.musicLambda23(this.activity)
    }
}
