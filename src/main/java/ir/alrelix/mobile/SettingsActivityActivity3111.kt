/*
 * Runs one suspend step that reloads privacy state for the captured owner and then either marks
 * the activity page for review or starts a manual activity under the captured name.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.Audience
import ir.alrelix.mobile.model.HistoryPreferences

internal class SettingsActivityActivity3111(
    private val activity: SettingsActivity,

    private val owned: String,

    private val history: HistoryPreferences,

    private val audience: Audience,

    private val name: String
) {
    // Reloads the privacy settings and only starts the manual activity while they still match the confirmed ones.
    suspend fun run() {
        activity.app.privacy.load(owned)
        val preference = activity.app.privacy.state.value
        // Ownership is checked again after the suspending load; if it was lost meanwhile, no
        // notice is set and nothing is started.
        if (!activity.owns()) {
            return
        }
        val current = preference.history
        if (preference.error != null || preference.reviewRequired || preference.loading || preference.busy || current == null || current.revision != history.revision || preference.audience != audience) {
            activity.activityNotice = activity.text(R.string.settings_game_review)
            activity.updateActivity()
            return
        }
        activity.activityNotice = null
        // Even with matching settings, starting needs a connected room state and a presence
        // preference other than appear_offline; otherwise the notice stays cleared and nothing
        // starts.
        if (activity.app.rooms.state.value.connected && activity.app.presence.state.value.preference != "appear_offline") {
            activity.app.manualActivity.start(name, owned)
        }
    }
}
