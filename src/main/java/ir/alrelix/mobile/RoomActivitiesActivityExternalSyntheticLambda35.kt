/*
 * A Runnable that forwards the captured activity and then the captured text to
 * RoomActivitiesActivity.musicLambda26.
 */
package ir.alrelix.mobile

class RoomActivitiesActivityExternalSyntheticLambda35(val activity: RoomActivitiesActivity, val text: String) : Runnable {
    override fun run() {
        RoomActivitiesActivity.musicLambda26(this.activity, this.text)
    }
}
