/*
 * Runnable that calls RoomActivitiesActivity.onCreateLambda7 with the activity it was built with.
 */
package ir.alrelix.mobile

class RoomActivitiesActivityExternalSyntheticLambda7(private val activity: RoomActivitiesActivity) : Runnable {
    override fun run() {
        RoomActivitiesActivity.onCreateLambda7(activity)
    }
}
