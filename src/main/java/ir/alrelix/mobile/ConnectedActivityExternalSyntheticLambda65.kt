/*
 * On run, calls directoryLambda42 with the stored activity and string, in that order.
 */
package ir.alrelix.mobile

class ConnectedActivityExternalSyntheticLambda65(
    val activity: ConnectedActivity,
    val value: String
) : Runnable {
    override fun run() {
        ConnectedActivity.directoryLambda42(this.activity, this.value)
    }
}
