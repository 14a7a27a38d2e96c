/*
 * Collects room snapshots and refreshes the activity section only while the activity page is
 * shown; the snapshot is not read.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.RoomSnapshot

import kotlinx.coroutines.flow.FlowCollector

internal class SettingsActivityOnStart41(
    private val activity: SettingsActivity
) : FlowCollector<RoomSnapshot> {
    override suspend fun emit(value: RoomSnapshot) {
        if (activity.page == "activity") {
            activity.updateActivity()
        }
    }
}
