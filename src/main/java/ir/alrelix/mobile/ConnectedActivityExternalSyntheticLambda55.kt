/*
 * Invoking it returns the result of renderLambda7 for the held activity.
 */
package ir.alrelix.mobile

class ConnectedActivityExternalSyntheticLambda55(
    val activity: ConnectedActivity
) : Function0<Any?> {
    override fun invoke(): Any? {
        return ConnectedActivity.renderLambda7(this.activity)
    }
}
