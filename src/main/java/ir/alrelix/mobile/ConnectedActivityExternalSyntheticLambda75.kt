/*
 * Returns the nullable String that threadPageLambda123 gives for the stored activity and string.
 */
package ir.alrelix.mobile

class ConnectedActivityExternalSyntheticLambda75(
    val activity: ConnectedActivity,
    val value: String
) : Function0<String?> {
    override fun invoke(): String? {
        return ConnectedActivity.threadPageLambda123(this.activity, this.value)
    }
}
