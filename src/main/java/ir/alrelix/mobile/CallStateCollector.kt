/*
 * Forwards each call-state snapshot to the dock, paired with whatever media grant is current at
 * that moment.
 */
package ir.alrelix.mobile

import kotlinx.coroutines.flow.FlowCollector

internal class CallStateCollector(
    private val activity: GroupActivity
) : FlowCollector<NativeCallSnapshot> {
    override suspend fun emit(value: NativeCallSnapshot) = activity.dock.update(
        value,
        activity.app.mediaGrant.value
    )
}
