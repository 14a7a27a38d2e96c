/*
 * Wraps the activity's activityLambda68 call as a no-argument function object.
 */
package ir.alrelix.mobile

class SettingsActivityExternalSyntheticLambda8(
    private val activity: SettingsActivity
) : Function0<Any?> {
    override fun invoke(): Any? {
        return activity.activityLambda68()
    }
}
