/*
 * Wraps the activity's generalLambda42Lambda41 call as a no-argument function object.
 */
package ir.alrelix.mobile

class SettingsActivityExternalSyntheticLambda49(
    private val activity: SettingsActivity
) : Function0<Any?> {
    override fun invoke(): Any? {
        return activity.generalLambda42Lambda41()
    }
}
