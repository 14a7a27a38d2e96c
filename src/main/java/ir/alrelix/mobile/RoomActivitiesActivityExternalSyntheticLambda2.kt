/*
 * Holds only a callback and hands it to RoomActivitiesActivity.toolLambda12 when run; it captures
 * no activity.
 */
package ir.alrelix.mobile

class RoomActivitiesActivityExternalSyntheticLambda2(val callback: Function0<Any?>) : Runnable {
    override fun run() {
        RoomActivitiesActivity.toolLambda12(this.callback)
    }
}
