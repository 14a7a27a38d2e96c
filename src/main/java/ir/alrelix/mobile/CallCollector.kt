/*
 * Stores each emitted call snapshot on the activity before redrawing, so render sees it.
 */
package ir.alrelix.mobile

import kotlinx.coroutines.flow.FlowCollector

internal class CallCollector(
    private val activity: ConnectedActivity,
) : FlowCollector<NativeCallSnapshot> {
    override suspend fun emit(value: NativeCallSnapshot) {
        activity.callSnapshot = value
        activity.render()
    }
}
