/*
 * Collects manual-activity snapshots and refreshes the activity section only while the activity
 * page is shown; the snapshot itself is not read.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.ManualActivitySnapshot

import kotlinx.coroutines.flow.FlowCollector

internal class SettingsActivityOnStart31(
    private val activity: SettingsActivity
) : FlowCollector<ManualActivitySnapshot> {
    override suspend fun emit(value: ManualActivitySnapshot) {
        if (activity.page == "activity") {
            activity.updateActivity()
        }
    }
}
