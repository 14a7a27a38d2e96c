/*
 * Rebuilds the activity's dock on each media grant, pairing it with the call state value read at
 * that moment, so both inputs reach the dock in one update.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.RoomMediaGrant
import kotlinx.coroutines.flow.FlowCollector

internal class RoomActivitiesActivityMediaGrantCollector(private val activity: RoomActivitiesActivity) : FlowCollector<RoomMediaGrant?> {
    override suspend fun emit(value: RoomMediaGrant?) { activity.dock.update(activity.app.callState.value, value) }
}
