/*
 * Stores each emitted post snapshot on the activity, then redraws it.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.PostSnapshot

import kotlinx.coroutines.flow.FlowCollector

internal class PostCollector(
    private val activity: ConnectedActivity,
) : FlowCollector<PostSnapshot> {
    override suspend fun emit(value: PostSnapshot) {
        // This is assigned before render so the redraw sees this snapshot.
        activity.postActions = value
        activity.render()
    }
}
