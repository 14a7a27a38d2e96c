/*
 * Calls directoryLambda37 with the stored activity whenever run is invoked.
 */
package ir.alrelix.mobile

class ConnectedActivityExternalSyntheticLambda61(
    val activity: ConnectedActivity
) : Runnable {
    override fun run() {
        ConnectedActivity.directoryLambda37(this.activity)
    }
}
