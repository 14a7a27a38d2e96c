/*
 * Calls roomLambda51 on the activity given at construction whenever run executes.
 */
package ir.alrelix.mobile

class ConnectedActivityExternalSyntheticLambda6(
    val activity: ConnectedActivity
) : Runnable {
    override fun run() {
        ConnectedActivity.roomLambda51(this.activity)
    }
}
