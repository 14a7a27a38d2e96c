/*
 * Forwards each media grant, which may be null, to the dock together with the latest call-state
 * value.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.RoomMediaGrant

import kotlinx.coroutines.flow.FlowCollector

internal class GroupActivityMediaGrantCollector(
    private val activity: GroupActivity
) : FlowCollector<RoomMediaGrant?> {
    override suspend fun emit(value: RoomMediaGrant?) = activity.dock.update(
        activity.app.callState.value,
        value
    )
}
