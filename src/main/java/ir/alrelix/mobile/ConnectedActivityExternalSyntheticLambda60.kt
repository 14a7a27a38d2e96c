/*
 * Each run hands the captured activity to updateCallLambda157 alone.
 */
package ir.alrelix.mobile

class ConnectedActivityExternalSyntheticLambda60(
    val activity: ConnectedActivity
) : Runnable {
    override fun run() {
        ConnectedActivity.updateCallLambda157(this.activity)
    }
}
