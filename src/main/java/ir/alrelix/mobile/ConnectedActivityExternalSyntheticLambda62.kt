/*
 * Forwards its activity to directoryLambda38 on each run.
 */
package ir.alrelix.mobile

class ConnectedActivityExternalSyntheticLambda62(
    val activity: ConnectedActivity
) : Runnable {
    override fun run() {
        ConnectedActivity.directoryLambda38(this.activity)
    }
}
