package ir.alrelix.mobile

/**
 * A no-argument function that returns whatever RoomActivitiesActivity.gamesLambda65Lambda64
 * produces for the stored activity.
 */
class RoomActivitiesActivityExternalSyntheticLambda39(val activity: RoomActivitiesActivity) : Function0<Any?> {
    override fun invoke(): Any? {
        return RoomActivitiesActivity.gamesLambda65Lambda64(this.activity)
    }
}
