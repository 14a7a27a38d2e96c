/*
 * Passes each collected call snapshot to the activity's dock, together with the media grant value
 * read at the moment of each emission.
 */
package ir.alrelix.mobile

import kotlinx.coroutines.flow.FlowCollector

internal class DockUpdateCollector(
    private val activity: RoomActivitiesActivity) : FlowCollector<NativeCallSnapshot> {
    override suspend fun emit(value: NativeCallSnapshot) {
        activity.dock.update(value, activity.app.mediaGrant.value)
    }
}
