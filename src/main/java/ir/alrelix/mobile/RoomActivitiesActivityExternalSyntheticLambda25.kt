/*
 * A Runnable that, when run, passes its activity to RoomActivitiesActivity.musicLambda41.
 */
package ir.alrelix.mobile

class RoomActivitiesActivityExternalSyntheticLambda25(val activity: RoomActivitiesActivity) : Runnable {
    override fun run() {
        RoomActivitiesActivity.musicLambda41(this.activity)
    }
}
