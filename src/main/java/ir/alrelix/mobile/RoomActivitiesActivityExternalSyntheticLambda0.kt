/*
 * Holds a RoomActivitiesActivity and, when invoked with no arguments, returns whatever
 * RoomActivitiesActivity.gamesLambda67Lambda66 returns for it.
 */
package ir.alrelix.mobile

class RoomActivitiesActivityExternalSyntheticLambda0(val activity: RoomActivitiesActivity) : Function0<Any?> {
    override fun invoke(): Any? {
        return RoomActivitiesActivity.gamesLambda67Lambda66(this.activity)
    }
}
