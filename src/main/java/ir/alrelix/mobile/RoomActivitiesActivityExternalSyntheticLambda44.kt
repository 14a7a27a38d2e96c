/*
 * Runnable that calls RoomActivitiesActivity.gamesLambda63 with the activity it was built with.
 */
package ir.alrelix.mobile

class RoomActivitiesActivityExternalSyntheticLambda44(private val activity: RoomActivitiesActivity) : Runnable {
    override fun run() {
        RoomActivitiesActivity.gamesLambda63(activity)
    }
}
