/*
 * Runnable that calls RoomActivitiesActivity.gamesLambda62 with the activity it was built with.
 */
package ir.alrelix.mobile

class RoomActivitiesActivityExternalSyntheticLambda43(private val activity: RoomActivitiesActivity) : Runnable {
    override fun run() {
        RoomActivitiesActivity.gamesLambda62(activity)
    }
}
