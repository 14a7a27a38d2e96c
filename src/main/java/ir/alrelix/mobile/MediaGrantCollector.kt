/*
 * Relays each media grant emission, including null, to the activity's dock together with the
 * current call state value.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.RoomMediaGrant
import kotlinx.coroutines.flow.FlowCollector

class MediaGrantCollector(private val activity: CreatePostActivity) : FlowCollector<RoomMediaGrant?> {
    override suspend fun emit(value: RoomMediaGrant?) {
        activity.dock.update(activity.app.callState.value, value)
    }
}
