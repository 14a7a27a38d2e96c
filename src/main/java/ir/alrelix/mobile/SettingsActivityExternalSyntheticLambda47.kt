/*
 * Adapts a captured function into a Runnable that hands it to commandLambda15 on the activity.
 */
package ir.alrelix.mobile

class SettingsActivityExternalSyntheticLambda47(
    private val activity: SettingsActivity,

    private val call: Function0<Any?>
) : java.lang.Runnable {
    override fun run() {
        activity.commandLambda15(call)
    }
}
