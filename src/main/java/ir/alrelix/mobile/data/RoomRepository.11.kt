package ir.alrelix.mobile.data

import ir.alrelix.mobile.model.ChatMessage
import ir.alrelix.mobile.model.Conversation
import ir.alrelix.mobile.model.RoomChatWindow
import ir.alrelix.mobile.model.RoomTyping
import ir.alrelix.mobile.model.SendLedger
import ir.alrelix.mobile.network.SocketBridge
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

class RoomRepository {
    private val mutable = MutableStateFlow(RoomSnapshot())
    val state: StateFlow<RoomSnapshot> = mutable

    private var bridge: SocketBridge? = null
    private var generation = 0L
    private var joinGeneration = 0L
    private val members = RoomMemberIndex()
    private val chat = RoomChatWindow()
    private val sends = SendLedger()
    private val typing = RoomTyping()
    private var typingJob: Job? = null
    private var typingActive = false
    /**
     * Only read while typingActive is true, so the first "typing" is always sent.
     */
    private var lastTypingAt = Long.MIN_VALUE
    private var activeSend: Triple<Long, Long, String>? = null

    suspend fun send(text: String, replyId: String? = null): Boolean {
        // Only one send may be in flight; blank text or text over 2000 characters is refused
        // before anything is emitted.
        if (activeSend != null || text.isBlank() || text.length > 2000 || !mutable.value.connected || mutable.value.joining) return false
        val conversationState = chat.conversation ?: return false
        val localBridge = bridge ?: return false
        val currentRoom = mutable.value.current ?: return false
        val observedGeneration = generation
        val observedJoinGeneration = joinGeneration
        if (replyId != null && chat.messages().none { it.id == replyId }) {
            mutable.value = mutable.value.copy(error = "The original message is unavailable. Cancel the reply or choose another message.")
            return false
        }
        val attempt = sends.attempt(currentRoom.id, conversationState.epoch, chat.membership, text, replyId.orEmpty())
        // Ties the in-flight send to the room generation, join generation and conversation epoch
        // current when it started.
        val activeSendKey = Triple(observedGeneration, observedJoinGeneration, conversationState.epoch)
        activeSend = activeSendKey
        mutable.value = mutable.value.copy(error = null, sending = true)
        return try {
            val payload = JSONObject().put("text", text).put("clientMessageId", attempt.id).put("conversationEpoch", conversationState.epoch)
            if (replyId != null) payload.put("replyTo", JSONObject().put("id", replyId))
            val response = localBridge.ack("chat:message", payload) as JSONObject
            // Drop the response if the room or conversation changed while waiting for it.
            if (generation != observedGeneration || observedJoinGeneration != joinGeneration || chat.roomId != currentRoom.id || chat.conversation?.epoch != conversationState.epoch) {
                return false
            }
            if (!response.optBoolean("ok")) {
                response.optJSONObject("conversation")?.let {
                    // A rejection may carry the server's conversation state, which replaces the
                    // local one with an empty message list.
                    chat.snapshot(currentRoom.id, Conversation.parse(it), emptyList())
                    publishChat()
                }
                mutable.value = mutable.value.copy(error = response.optString("error", "The message was not sent.").take(300))
                false
            } else {
                response.optJSONObject("message")?.let { raw ->
                    ChatMessage.parse(raw)?.let { confirmed ->
                        chat.append(currentRoom.id, confirmed)
                        publishChat()
                    }
                }
                sends.acknowledged(attempt.id)
                setTyping(false)
                true
            }
        } catch (error: CancellationException) {
            // Rethrown so coroutine cancellation propagates; the finally block still runs.
            throw error
        } catch (error: Exception) {
            // Show the failure only if the user is still in the same conversation.
            if (generation == observedGeneration && observedJoinGeneration == joinGeneration && chat.conversation?.epoch == conversationState.epoch) {
                mutable.value = mutable.value.copy(error = "Message not confirmed. Your draft has been kept.")
            }
            false
        } finally {
            // Clear the flag only if it still belongs to this send; a conversation reset may
            // already have cleared it and a newer send may own it now.
            if (activeSend == activeSendKey) {
                activeSend = null
                mutable.value = mutable.value.copy(sending = false)
            }
        }
    }

    private fun applyHistory(value: JSONObject) {
        val conversationJson = value.optJSONObject("conversation") ?: return
        // At most 1,000 entries are read; entries that fail to parse are dropped.
        val messages = value.optJSONArray("messages")?.let { array -> (0 until array.length().coerceAtMost(1_000)).mapNotNull { ChatMessage.parse(array.getJSONObject(it)) } }.orEmpty()
        val previousEpoch = chat.conversation?.epoch
        if (chat.snapshot(value.optString("roomId"), Conversation.parse(conversationJson), messages)) {
            // A new epoch drops typing state and the in-flight send marker from the old
            // conversation.
            if (previousEpoch != chat.conversation?.epoch) resetChatActions()
            publishChat()
        }
    }

    private fun publishChat() {
        // The sending flag mirrors activeSend, so a reset also clears the indicator.
        mutable.value = mutable.value.copy(messages = chat.messages(), conversationEpoch = chat.conversation?.epoch, typingNames = typing.names(monotonic()), sending = activeSend != null)
    }

    /**
     * Milliseconds from nanoTime, so wall-clock changes do not affect typing intervals.
     */
    private fun monotonic(): Long = System.nanoTime() / 1_000_000

    private fun publishTyping() {
        mutable.value = mutable.value.copy(typingNames = typing.names(monotonic()))
    }

    private fun resetChatActions() {
        typingJob?.cancel()
        typingJob = null
        typing.clear()
        typingActive = false
        lastTypingAt = Long.MIN_VALUE
        activeSend = null
    }

    fun setTyping(enabled: Boolean) {
        val conversationState = chat.conversation ?: return
        val localBridge = bridge ?: return
        if (!mutable.value.connected || mutable.value.joining) return
        val now = monotonic()
        // Repeat "typing" at most every 2.5 s; send "stopped" only after a "typing".
        if (enabled && typingActive && now - lastTypingAt < 2_500) return
        if (!enabled && !typingActive) return
        typingActive = enabled
        lastTypingAt = now
        localBridge.emit("chat:typing", JSONObject().put("isTyping", enabled).put("conversationEpoch", conversationState.epoch))
    }
}
