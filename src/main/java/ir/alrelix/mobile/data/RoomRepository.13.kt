package ir.alrelix.mobile.data

import ir.alrelix.mobile.model.RoomActionScope
import ir.alrelix.mobile.model.RoomReaction
import ir.alrelix.mobile.network.NativeApi
import ir.alrelix.mobile.notifications.AccountRealtimeMode
import java.util.concurrent.CancellationException
import org.json.JSONObject

class RoomRepository(private val api: NativeApi = NativeApi(AppServices.authenticatedHttp)) {
    internal suspend fun deleteFile(scope: RoomActionScope, messageId: String, epoch: String): Boolean {
        val session = session ?: return false
        val room = mutable.value.current ?: return false
        val message = chat.messages().firstOrNull {
            it.id == messageId && it.epoch == epoch && it.userId == session.userId
        } ?: return false
        val fileId = message.fileId ?: return false
        val fileAvailable = message.attachment != null
        // Only the sender's own message with an attachment qualifies, and the scope must match the
        // current token, room and lease.
        if (!fileAvailable || !scope.matches(session.token, room.id, leaseId)) return false
        // Captured before the request so the result can be discarded if the room or join changed
        // while it was in flight.
        val requestGeneration = generation
        val requestJoin = joinGeneration
        return try {
            api.request("DELETE", "/api/chat-file/$fileId", session.token).requireSuccess()
            // Only apply the result if the room and conversation have not changed meanwhile.
            if (requestGeneration == generation && requestJoin == joinGeneration && chat.conversation?.epoch == epoch) {
                chat.removeFile(room.id, fileId)
                publishChat()
                true
            } else {
                false
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A failure from a previous room or join is dropped so it cannot overwrite the error
            // state of the current one.
            if (requestGeneration == generation && requestJoin == joinGeneration) {
                mutable.value = mutable.value.copy(error = "Attachment deletion was not confirmed. Try again.")
            }
            false
        }
    }

    private var realtimeMode: AccountRealtimeMode? = null

    private fun applyReactions(value: JSONObject) {
        val changed = chat.reactions(
            value.optString("roomId"),
            value.optString("conversationEpoch"),
            value.optString("messageId"),
            RoomReaction.parse(value),
            value.optLong("revision")
        )
        // Listeners are notified only when the stored reactions actually changed.
        if (changed) publishChat()
    }

    suspend fun react(id: String, emoji: String, epoch: String): Boolean {
        val session = session ?: return false
        val room = mutable.value.current ?: return false
        val message = chat.messages().firstOrNull { it.id == id } ?: return false
        if (
            !mutable.value.reactionsAvailable ||
            !mutable.value.connected ||
            message.epoch != epoch ||
            emoji !in RoomReaction.choices
        ) return false
        val requestGeneration = generation
        val requestJoin = joinGeneration
        val bridge = bridge ?: return false
        return try {
            // The reaction is toggled: active unless the user already has this emoji on the message.
            val active = message.reactions.none { it.emoji == emoji && it.mine }
            val acknowledgement = bridge.ack(
                "chat:reaction",
                JSONObject()
                    .put("roomId", room.id).put("messageId", id)
                    .put("emoji", emoji).put("active", active)
                    .put("conversationEpoch", epoch)
            )
            // A stale acknowledgement is ignored even when it reports success, so reactions from
            // an old conversation are never applied.
            if (
                requestGeneration != generation ||
                requestJoin != joinGeneration ||
                chat.conversation?.epoch != epoch
            ) return false
            if (!acknowledgement.optBoolean("ok")) {
                mutable.value = mutable.value.copy(
                    error = acknowledgement.optString("error", "The reaction was not confirmed.")
                )
                false
            } else {
                applyReactions(acknowledgement)
                true
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (requestGeneration == generation && requestJoin == joinGeneration) {
                mutable.value = mutable.value.copy(
                    error = "The reaction was not confirmed. Try again."
                )
            }
            false
        }
    }

    fun publishMediaState(muted: Boolean, deafened: Boolean, camera: Boolean = false) {
        // The camera flag is sent as "hasVideo"; deafening goes in a separate event.
        bridge?.emit("media:state", JSONObject().put("isMuted", muted).put("hasVideo", camera))
        bridge?.emit("deafen:state", JSONObject().put("isDeafened", deafened))
    }

    fun acknowledgeDirectMessage(id: String) {
        // Only in APP realtime mode, and only ids of 1 to 128 letters, digits, underscores or
        // hyphens are acknowledged.
        if (realtimeMode != AccountRealtimeMode.APP || !id.matches(Regex("[A-Za-z0-9_-]{1,128}"))) return
        bridge?.emit("dm:delivered", JSONObject().put("messageId", id))
    }

    suspend fun publishScreenSharing(enabled: Boolean) {
        val bridge = bridge ?: return
        if (!enabled) {
            bridge.emit("screen:stop")
            return
        }
        val acknowledgement = bridge.ack("screen:start")
        // Starting requires a confirmed acknowledgement, while stopping above is sent without
        // waiting for one.
        if (!acknowledgement.optBoolean("ok")) throw IllegalStateException("Check failed.")
    }

}

data class TypingPresence(val user: RoomUser, val expiresAt: Long, val conversationEpoch: String)
