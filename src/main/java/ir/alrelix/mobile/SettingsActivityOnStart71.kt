/*
 * Counterpart of the call-state collector: each new media grant is paired with the app's current
 * call state and passed to the dock, so each update carries both values.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.RoomMediaGrant

import kotlinx.coroutines.flow.FlowCollector

internal class SettingsActivityOnStart71(
    private val activity: SettingsActivity
) : FlowCollector<RoomMediaGrant> {
    override suspend fun emit(value: RoomMediaGrant) {
        val dock = activity.dock
        if (dock != null) {
            val mediaGrant = value
            val callState = activity.app.callState.value
            dock.update(callState, mediaGrant)
        }
    }
}
