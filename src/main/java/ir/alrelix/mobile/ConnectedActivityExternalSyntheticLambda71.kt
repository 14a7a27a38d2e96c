/*
 * Forwards the captured activity to threadPageLambda117 each time run is called.
 */
package ir.alrelix.mobile

class ConnectedActivityExternalSyntheticLambda71(
    val activity: ConnectedActivity
) : Runnable {
    override fun run() {
        ConnectedActivity.threadPageLambda117(this.activity)
    }
}
