/*
 * Parses an incoming chat message and appends it to the room's chat; only if the append succeeds
 * does it clear the sender's typing entry and republish.
 */
package ir.alrelix.mobile.data

import ir.alrelix.mobile.model.ChatMessage

import org.json.JSONObject

internal suspend fun RoomRepository.handleChatMessage(value: JSONObject) {
    val message = ChatMessage.parse(value) ?: return
    val roomId = value.optString("roomId")
    if (!chat.append(roomId, message)) return
    message.userId?.let { typing.remove(it) }
    publishChat()
}
