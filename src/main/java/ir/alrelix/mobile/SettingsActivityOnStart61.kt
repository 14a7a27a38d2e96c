/*
 * Collects call-state snapshots and passes each, with the app's current media grant, to the dock;
 * with no dock the snapshot is simply dropped.
 */
package ir.alrelix.mobile

import kotlinx.coroutines.flow.FlowCollector

internal class SettingsActivityOnStart61(
    private val activity: SettingsActivity
) : FlowCollector<NativeCallSnapshot> {
    override suspend fun emit(value: NativeCallSnapshot) {
        val dock = activity.dock
        if (dock != null) {
            val callState = value
            val mediaGrant = activity.app.mediaGrant.value
            dock.update(callState, mediaGrant)
        }
    }
}
