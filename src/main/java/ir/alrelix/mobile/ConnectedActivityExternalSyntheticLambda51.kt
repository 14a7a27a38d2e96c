/*
 * Holds only the activity, which it passes to leaveDialogLambda243 when run.
 */
package ir.alrelix.mobile

class ConnectedActivityExternalSyntheticLambda51(
    val activity: ConnectedActivity
) : Runnable {
    override fun run() {
        ConnectedActivity.leaveDialogLambda243(this.activity)
    }
}
