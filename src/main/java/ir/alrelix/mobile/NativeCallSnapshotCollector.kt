/*
 * Refreshes the activity's call dock on every native call snapshot, on any page, without reading
 * the snapshot.
 */
package ir.alrelix.mobile

import kotlinx.coroutines.flow.FlowCollector

internal class NativeCallSnapshotCollector(private val activity: AccountSettingsActivity) : FlowCollector<NativeCallSnapshot> {
    override suspend fun emit(value: NativeCallSnapshot) {
        activity.updateCallDock()
    }
}
