/*
 * Runnable that calls RoomActivitiesActivity.onCreateLambda6 with the activity it was built with.
 */
package ir.alrelix.mobile

class RoomActivitiesActivityExternalSyntheticLambda6(private val activity: RoomActivitiesActivity) : Runnable {
    override fun run() {
        RoomActivitiesActivity.onCreateLambda6(activity)
    }
}
