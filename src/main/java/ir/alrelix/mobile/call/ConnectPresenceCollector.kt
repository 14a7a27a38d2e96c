/*
 * Merges presence updates into the call state and ignores any update that arrives after the
 * service has switched engine or voice session.
 */
package ir.alrelix.mobile.call

import ir.alrelix.mobile.data.RoomMediaGrant
import ir.alrelix.mobile.media.NativeMediaEngine
import ir.alrelix.mobile.media.StreamPresence
import kotlinx.coroutines.flow.FlowCollector

internal class ConnectPresenceCollector(
    private val service: NativeCallService,
    private val engine: NativeMediaEngine,
    private val joinedGrant: RoomMediaGrant,
) : FlowCollector<StreamPresence> {

    override suspend fun emit(presence: StreamPresence) {
        // The engine is matched by identity and the grant by session id.
        if (service.engine !== engine || service.grant?.voiceSessionId != joinedGrant.voiceSessionId) return
        service.app.mutableCall.value = service.app.callState.value.withStreamPresence(presence)
    }
}
