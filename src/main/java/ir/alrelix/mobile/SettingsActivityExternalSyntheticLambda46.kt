/*
 * Wraps the activity's privacyLambda60 call as a no-argument function object.
 */
package ir.alrelix.mobile

class SettingsActivityExternalSyntheticLambda46(
    private val activity: SettingsActivity
) : Function0<Any?> {
    override fun invoke(): Any? {
        return activity.privacyLambda60()
    }
}
