/*
 * Each run passes the captured activity to updateCallLambda156, with no other arguments.
 */
package ir.alrelix.mobile

class ConnectedActivityExternalSyntheticLambda59(
    val activity: ConnectedActivity
) : Runnable {
    override fun run() {
        ConnectedActivity.updateCallLambda156(this.activity)
    }
}
