/*
 * A Runnable that, when run, passes its activity to RoomActivitiesActivity.musicLambda44.
 */
package ir.alrelix.mobile

class RoomActivitiesActivityExternalSyntheticLambda28(val activity: RoomActivitiesActivity) : Runnable {
    override fun run() {
        RoomActivitiesActivity.musicLambda44(this.activity)
    }
}
