/*
 * A Runnable that, when run, passes its activity to RoomActivitiesActivity.gamesLambda51.
 */
package ir.alrelix.mobile

class RoomActivitiesActivityExternalSyntheticLambda33(val activity: RoomActivitiesActivity) : Runnable {
    override fun run() {
        RoomActivitiesActivity.gamesLambda51(this.activity)
    }
}
