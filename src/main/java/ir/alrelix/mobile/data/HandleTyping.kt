/*
 * Applies a typing event for the current room and epoch, then republishes the typing list whenever
 * the update changed it.
 */
package ir.alrelix.mobile.data

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

internal suspend fun RoomRepository.handleTyping(value: JSONObject, record: SessionRecord) {
    val room = chat.roomId to chat.conversation?.epoch
    if (!typing.update(value, room.first, room.second, record.userId, monotonic())) return
    publishTyping()
    // A new loop starts only when none is active, so a burst of events shares one refresh
    // coroutine.
    if (typingJob?.isActive != true) {
        // Refresh the typing list every second until no one is typing.
        typingJob = scope.launch {
            while (typing.names(monotonic()).isNotEmpty()) {
                delay(1_000)
                publishTyping()
            }
        }
    }
}
