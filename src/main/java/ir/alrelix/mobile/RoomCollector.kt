/*
 * Stores each emitted room snapshot on the activity, then redraws.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.RoomSnapshot

import kotlinx.coroutines.flow.FlowCollector

internal class RoomCollector(
    private val activity: ConnectedActivity,
) : FlowCollector<RoomSnapshot> {
    override suspend fun emit(value: RoomSnapshot) {
        // This is assigned first so render uses the new room snapshot.
        activity.roomSnapshot = value
        activity.render()
    }
}
