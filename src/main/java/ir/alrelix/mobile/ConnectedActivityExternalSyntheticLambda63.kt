/*
 * Calls signOutDialogLambda246 with the activity captured at construction time.
 */
package ir.alrelix.mobile

class ConnectedActivityExternalSyntheticLambda63(
    val activity: ConnectedActivity
) : Runnable {
    override fun run() {
        ConnectedActivity.signOutDialogLambda246(this.activity)
    }
}
