/*
 * Re-renders on each room snapshot while the alerts page is shown; unlike the other alert
 * collectors, it leaves the key unchanged.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.RoomSnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class RoomSnapshotCollector(private val activity: AccountSettingsActivity) : FlowCollector<RoomSnapshot> {
    override suspend fun emit(value: RoomSnapshot) {
        if (activity.page == "alerts") {
            activity.render()
        }
    }
}
