/*
 * A Runnable that, when run, passes its stored activity to RoomActivitiesActivity.gamesLambda67.
 */
package ir.alrelix.mobile

class RoomActivitiesActivityExternalSyntheticLambda1(val activity: RoomActivitiesActivity) : Runnable {
    override fun run() {
        RoomActivitiesActivity.gamesLambda67(this.activity)
    }
}
