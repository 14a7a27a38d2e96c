package ir.alrelix.mobile

/**
 * A Runnable that, when run, passes its activity to RoomActivitiesActivity.musicLambda29.
 */
class RoomActivitiesActivityExternalSyntheticLambda37(val activity: RoomActivitiesActivity) : Runnable {
    override fun run() {
        RoomActivitiesActivity.musicLambda29(this.activity)
    }
}
