/*
 * When run, this Runnable hands its stored activity to
 * RoomActivitiesActivity.confirmTrackRemovalLambda68 and ignores any outcome.
 */
package ir.alrelix.mobile

class RoomActivitiesActivityExternalSyntheticLambda10(val activity: RoomActivitiesActivity) : Runnable {
    override fun run() {
        RoomActivitiesActivity.confirmTrackRemovalLambda68(this.activity)
    }
}
