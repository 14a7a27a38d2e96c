/*
 * Stops the manual activity for the captured owner in one suspend step.
 */
package ir.alrelix.mobile

internal class SettingsActivityActivity411(
    private val activity: SettingsActivity,

    private val owned: String
) {
    suspend fun run() {
        activity.app.manualActivity.stop(owned)
    }
}
