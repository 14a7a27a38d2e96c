/*
 * Runs updateRoomReplyLambda190 with the activity and string fixed at construction.
 */
package ir.alrelix.mobile

class ConnectedActivityExternalSyntheticLambda54(
    val activity: ConnectedActivity,
    val value: String
) : Runnable {
    override fun run() {
        ConnectedActivity.updateRoomReplyLambda190(this.activity, this.value)
    }
}
