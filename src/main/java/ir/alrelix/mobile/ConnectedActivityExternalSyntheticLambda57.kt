/*
 * Calls updateCallLambda152 with the held activity whenever run is called.
 */
package ir.alrelix.mobile

class ConnectedActivityExternalSyntheticLambda57(
    val activity: ConnectedActivity
) : Runnable {
    override fun run() {
        ConnectedActivity.updateCallLambda152(this.activity)
    }
}
