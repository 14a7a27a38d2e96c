/*
 * Ends the room session when a server event says so. It clears the lease, media, chat, pending
 * sends and chat actions, bumps the join generation, and resets the published state with the
 * server's message.
 */
package ir.alrelix.mobile.data

import ir.alrelix.mobile.model.RoomEventScope
import ir.alrelix.mobile.model.RoomPermissions

import org.json.JSONObject

private suspend fun RoomRepository.endSession(value: JSONObject) {
    // Events that RoomEventScope does not match to the current room and lease are ignored.
    if (!RoomEventScope.matches(value, mutable.value.current?.id, leaseId)) return
    leaseId = null
    mutableMedia.value = null
    chat.leave()
    sends.clear()
    resetChatActions()
    joinGeneration++
    mutable.value = mutable.value.copy(
        current = null,
        connected = false,
        status = value.optString("message", "This room session ended."),
        participants = emptyList(),
        permissions = RoomPermissions(),
        error = null,
        failedMessageIds = emptyList(),
        loadingHistory = false
    )
}
