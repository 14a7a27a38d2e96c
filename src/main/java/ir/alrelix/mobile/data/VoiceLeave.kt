/*
 * Tears down this device's voice session when a takeover names its lease, clearing media, chat,
 * pending sends and password, leaving the room over the socket and showing an error.
 */
package ir.alrelix.mobile.data

import ir.alrelix.mobile.network.SocketBridge
import org.json.JSONObject

internal class VoiceLeave(
    val value: JSONObject,
    val repository: RoomRepository,
    val socket: SocketBridge,
) {
    suspend operator fun invoke() {
        // Ignore takeovers that concern a voice session other than this device's.
        if (value.optString("voiceSessionId") != repository.leaseId) return
        repository.leaseId = null
        repository.mutableMedia.value = null
        repository.chat.leave()
        repository.sends.clear()
        repository.resetChatActions()
        repository.roomPassword = ""
        repository.joinGeneration += 1
        socket.emit("room:leave")
        repository.mutable.value = repository.mutable.value.copy(
            current = null,
            error = "This room continued in another window. Voice stopped on this device.",
        )
    }
}
