package ir.alrelix.mobile

/**
 * A Runnable that, when run, passes its activity to RoomActivitiesActivity.musicLambda30.
 */
class RoomActivitiesActivityExternalSyntheticLambda38(val activity: RoomActivitiesActivity) : Runnable {
    override fun run() {
        RoomActivitiesActivity.musicLambda30(this.activity)
    }
}
