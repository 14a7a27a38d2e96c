/*
 * Wraps the activity's activityLambda69 call as a no-argument function object.
 */
package ir.alrelix.mobile

class SettingsActivityExternalSyntheticLambda9(
    private val activity: SettingsActivity
) : Function0<Any?> {
    override fun invoke(): Any? {
        return activity.activityLambda69()
    }
}
