/*
 * Collects privacy snapshots and redraws by page: a full render on the privacy page, an activity
 * refresh on the activity page, nothing elsewhere.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.PrivacySnapshot

import kotlinx.coroutines.flow.FlowCollector

internal class SettingsActivityOnStart21(
    private val activity: SettingsActivity
) : FlowCollector<PrivacySnapshot> {
    override suspend fun emit(value: PrivacySnapshot) {
        if (activity.page == "privacy") {
            activity.render()
        } else if (activity.page == "activity") {
            activity.updateActivity()
        }
    }
}
