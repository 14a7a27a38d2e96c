/*
 * Tells manual activity that the connection is lost for each snapshot that is not connected,
 * including repeated ones.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.RoomSnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class RoomDisconnectWatcher(private val application: NativeApplication) : FlowCollector<RoomSnapshot> {
    override suspend fun emit(value: RoomSnapshot) {
        if (!value.connected) application.manualActivity.disconnected()
    }
}
