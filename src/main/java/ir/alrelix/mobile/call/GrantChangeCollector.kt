/*
 * Disconnects a started call service whenever it has no grant or sameSession does not confirm the
 * emitted grant.
 */
package ir.alrelix.mobile.call

import ir.alrelix.mobile.data.RoomMediaGrant
import kotlinx.coroutines.flow.FlowCollector

internal class GrantChangeCollector(
    private val service: NativeCallService,
) : FlowCollector<RoomMediaGrant?> {
    override suspend fun emit(value: RoomMediaGrant?) {
        if (service.started && service.grant?.sameSession(value) != true) service.disconnect()
    }
}
