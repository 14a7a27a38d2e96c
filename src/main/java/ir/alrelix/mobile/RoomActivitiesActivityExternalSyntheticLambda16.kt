/*
 * A no-argument function returning whatever RoomActivitiesActivity.gamesLambda62Lambda61 produces
 * for the stored activity.
 */
package ir.alrelix.mobile

class RoomActivitiesActivityExternalSyntheticLambda16(val activity: RoomActivitiesActivity) : Function0<Any?> {
    override fun invoke(): Any? {
        return RoomActivitiesActivity.gamesLambda62Lambda61(this.activity)
    }
}
