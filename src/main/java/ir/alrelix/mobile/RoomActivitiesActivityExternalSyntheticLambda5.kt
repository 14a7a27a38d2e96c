/*
 * Runnable that calls RoomActivitiesActivity.onCreateLambda4 with the activity it was built with.
 */
package ir.alrelix.mobile

class RoomActivitiesActivityExternalSyntheticLambda5(private val activity: RoomActivitiesActivity) : Runnable {
    override fun run() {
        RoomActivitiesActivity.onCreateLambda4(activity)
    }
}
