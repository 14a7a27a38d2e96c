/*
 * Pushes each emitted call snapshot into the activity's dock, paired with the app's current
 * mediaGrant value.
 */
package ir.alrelix.mobile

import kotlinx.coroutines.flow.FlowCollector

internal class RoomMusicUploadActivityCallStateCollector(
    private val activity: RoomMusicUploadActivity,
) : FlowCollector<NativeCallSnapshot> {
    override suspend fun emit(value: NativeCallSnapshot) {
        activity.dock.update(value, activity.app.mediaGrant.value)
    }
}
