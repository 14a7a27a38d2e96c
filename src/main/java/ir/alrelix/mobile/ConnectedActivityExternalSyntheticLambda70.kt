/*
 * Invoke returns the result of threadPageLambda115 for the stored activity.
 */
package ir.alrelix.mobile

class ConnectedActivityExternalSyntheticLambda70(
    val activity: ConnectedActivity
) : Function0<Any?> {
    override fun invoke(): Any? {
        return ConnectedActivity.threadPageLambda115(this.activity)
    }
}
