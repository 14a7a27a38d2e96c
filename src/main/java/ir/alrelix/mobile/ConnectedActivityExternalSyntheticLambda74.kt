/*
 * Invoking it returns the result of signOutDialogLambda247 for the stored activity and string.
 */
package ir.alrelix.mobile

class ConnectedActivityExternalSyntheticLambda74(
    val activity: ConnectedActivity,
    val value: String
) : Function0<Any?> {
    override fun invoke(): Any? {
        return ConnectedActivity.signOutDialogLambda247(this.activity, this.value)
    }
}
