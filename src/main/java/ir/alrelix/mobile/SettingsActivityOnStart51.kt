/*
 * Collects presence snapshots and refreshes the activity section only while the activity page is
 * shown; the snapshot is not read.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.PresenceSnapshot

import kotlinx.coroutines.flow.FlowCollector

internal class SettingsActivityOnStart51(
    private val activity: SettingsActivity
) : FlowCollector<PresenceSnapshot> {
    override suspend fun emit(value: PresenceSnapshot) {
        if (activity.page == "activity") {
            activity.updateActivity()
        }
    }
}
