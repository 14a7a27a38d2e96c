/*
 * Refreshes the call dock on each room media grant emission, including null ones, which get no
 * special handling.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.RoomMediaGrant
import kotlinx.coroutines.flow.FlowCollector

internal class RoomMediaGrantCollector(private val activity: AccountSettingsActivity) : FlowCollector<RoomMediaGrant?> {
    override suspend fun emit(value: RoomMediaGrant?) {
        activity.updateCallDock()
    }
}
