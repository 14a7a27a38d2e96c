package ir.alrelix.mobile

/**
 * A Runnable that, when run, passes its activity to RoomActivitiesActivity.gamesLambda55.
 */
class RoomActivitiesActivityExternalSyntheticLambda41(val activity: RoomActivitiesActivity) : Runnable {
    override fun run() {
        RoomActivitiesActivity.gamesLambda55(this.activity)
    }
}
