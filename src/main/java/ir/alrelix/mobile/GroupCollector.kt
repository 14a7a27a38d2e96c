/*
 * Stores each emitted group snapshot on the activity, then redraws.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.GroupSnapshot

import kotlinx.coroutines.flow.FlowCollector

internal class GroupCollector(
    private val activity: ConnectedActivity,
) : FlowCollector<GroupSnapshot> {
    override suspend fun emit(value: GroupSnapshot) {
        // This is set first so render reads the new snapshot.
        activity.groupSnapshot = value
        activity.render()
    }
}
