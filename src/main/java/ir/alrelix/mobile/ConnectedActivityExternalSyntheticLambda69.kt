/*
 * Calls threadPageLambda113 with its one activity field when run.
 */
package ir.alrelix.mobile

class ConnectedActivityExternalSyntheticLambda69(
    val activity: ConnectedActivity
) : Runnable {
    override fun run() {
        ConnectedActivity.threadPageLambda113(this.activity)
    }
}
