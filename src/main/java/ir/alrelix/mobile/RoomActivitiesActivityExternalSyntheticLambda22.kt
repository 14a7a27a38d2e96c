/*
 * A Runnable that, when run, passes its activity to RoomActivitiesActivity.gamesLambda49.
 */
package ir.alrelix.mobile

class RoomActivitiesActivityExternalSyntheticLambda22(val activity: RoomActivitiesActivity) : Runnable {
    override fun run() {
        RoomActivitiesActivity.gamesLambda49(this.activity)
    }
}
