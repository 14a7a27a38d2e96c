/*
 * On run, hands the stored activity and string to signOutDialogLambda245.
 */
package ir.alrelix.mobile

class ConnectedActivityExternalSyntheticLambda52(
    val activity: ConnectedActivity,
    val value: String
) : Runnable {
    override fun run() {
        ConnectedActivity.signOutDialogLambda245(this.activity, this.value)
    }
}
