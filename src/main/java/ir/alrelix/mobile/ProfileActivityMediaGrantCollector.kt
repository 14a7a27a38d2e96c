/*
 * Updates the dock on each media-grant change, reading the current call state so the dock gets
 * both values; a null grant is passed through.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.RoomMediaGrant
import kotlinx.coroutines.flow.FlowCollector

internal class ProfileActivityMediaGrantCollector(private val activity: ProfileActivity) : FlowCollector<RoomMediaGrant?> {
    override suspend fun emit(value: RoomMediaGrant?) {
        activity.dock.update(activity.app.callState.value, value)
    }
}
