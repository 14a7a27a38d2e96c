/*
 * Runs threadPageLambda111 for the activity held since construction and returns nothing.
 */
package ir.alrelix.mobile

class ConnectedActivityExternalSyntheticLambda68(
    val activity: ConnectedActivity
) : Runnable {
    override fun run() {
        ConnectedActivity.threadPageLambda111(this.activity)
    }
}
