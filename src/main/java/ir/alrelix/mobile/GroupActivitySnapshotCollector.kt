/*
 * Hands every group snapshot from the repository flow straight to the activity's update method.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.GroupSnapshot

import kotlinx.coroutines.flow.FlowCollector

internal class GroupActivitySnapshotCollector(
    private val activity: GroupActivity
) : FlowCollector<GroupSnapshot> {
    override suspend fun emit(value: GroupSnapshot) = activity.update(value)
}
