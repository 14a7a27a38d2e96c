/*
 * A Runnable that forwards the captured activity and then the captured text, in that order, to
 * RoomActivitiesActivity.gamesLambda45.
 */
package ir.alrelix.mobile

class RoomActivitiesActivityExternalSyntheticLambda11(val activity: RoomActivitiesActivity, val text: String) : Runnable {
    override fun run() {
        RoomActivitiesActivity.gamesLambda45(this.activity, this.text)
    }
}
