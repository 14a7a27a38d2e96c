/*
 * Forwards its single activity field to updateCallLambda154 on every run.
 */
package ir.alrelix.mobile

class ConnectedActivityExternalSyntheticLambda58(
    val activity: ConnectedActivity
) : Runnable {
    override fun run() {
        ConnectedActivity.updateCallLambda154(this.activity)
    }
}
