/*
 * Calls updateCallLambda151 on the stored activity each time run executes.
 */
package ir.alrelix.mobile

class ConnectedActivityExternalSyntheticLambda56(
    val activity: ConnectedActivity
) : Runnable {
    override fun run() {
        ConnectedActivity.updateCallLambda151(this.activity)
    }
}
