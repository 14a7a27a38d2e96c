package ir.alrelix.mobile

/**
 * A Runnable that, when run, passes its activity to RoomActivitiesActivity.onCreateLambda3.
 */
class RoomActivitiesActivityExternalSyntheticLambda4(val activity: RoomActivitiesActivity) : Runnable {
    override fun run() {
        RoomActivitiesActivity.onCreateLambda3(this.activity)
    }
}
