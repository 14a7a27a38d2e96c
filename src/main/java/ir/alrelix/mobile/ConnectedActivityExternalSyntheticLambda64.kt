/*
 * Forwards the held activity to directoryLambda40 every time run executes.
 */
package ir.alrelix.mobile

class ConnectedActivityExternalSyntheticLambda64(
    val activity: ConnectedActivity
) : Runnable {
    override fun run() {
        ConnectedActivity.directoryLambda40(this.activity)
    }
}
