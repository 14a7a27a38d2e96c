/*
 * Runnable that calls RoomActivitiesActivity.gamesLambda65 with the activity it was built with.
 */
package ir.alrelix.mobile

class RoomActivitiesActivityExternalSyntheticLambda45(private val activity: RoomActivitiesActivity) : Runnable {
    override fun run() {
        RoomActivitiesActivity.gamesLambda65(activity)
    }
}
