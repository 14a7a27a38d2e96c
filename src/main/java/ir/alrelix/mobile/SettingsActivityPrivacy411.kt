/*
 * Sends the new history switch value for the captured owner, reusing the visibility held in the
 * captured history preferences.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.HistoryPreferences

internal class SettingsActivityPrivacy411(
    private val activity: SettingsActivity,

    private val value: Boolean,

    private val history: HistoryPreferences,

    private val owned: String
) {
    suspend fun run() {
        activity.app.privacy.history(value, history.visibility, owned)
    }
}
