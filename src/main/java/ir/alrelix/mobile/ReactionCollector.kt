/*
 * Re-renders the activity's shown state whenever a reaction snapshot arrives, without reading that
 * snapshot's contents.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.GroupReactionSnapshot

import kotlinx.coroutines.flow.FlowCollector

internal class ReactionCollector(
    private val activity: GroupActivity
) : FlowCollector<GroupReactionSnapshot> {
    override suspend fun emit(value: GroupReactionSnapshot) = activity.update(
        activity.shown
    )
}
