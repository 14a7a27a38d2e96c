package ir.alrelix.mobile.data

import ir.alrelix.mobile.model.DirectMessage
import ir.alrelix.mobile.model.PostFields
import ir.alrelix.mobile.model.RoomActionScope
import ir.alrelix.mobile.model.RoomPermissions
import ir.alrelix.mobile.model.RoomSummary
import ir.alrelix.mobile.network.NativeApi
import ir.alrelix.mobile.network.SocketBridge
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

class RoomRepository(
    val api: NativeApi,
) {
    private val mutable = MutableStateFlow(RoomSnapshot())
    private var session: SessionRecord? = null
    private var bridge: SocketBridge? = null
    private var generation = 0L
    private var joinGeneration = 0L
    private var leaseId: String? = null
    private val inviteIds = linkedMapOf<String, Pair<String, Long>>()

    internal suspend fun moderate(scope: RoomActionScope, target: String, action: String): Boolean {
        val state = session ?: return false
        val room = mutable.value.current ?: return false
        val participant = room.participants.firstOrNull { it.id == target } ?: return false
        if (!scope.matches(state.token, room.id, leaseId)) return false
        if (action !in mutable.value.permissions.actions(state.userId, participant, room)) return false
        // Generations are captured before the suspending call so the reply can be matched to the
        // state it was sent for.
        val sessionGeneration = generation
        val roomGeneration = joinGeneration
        val bound = bridge ?: return false
        return try {
            val response = bound.ack(
                "room:moderate",
                JSONObject()
                    .put("action", action)
                    .put("userId", target)
                    .put("roomId", room.id)
                    .put("voiceSessionId", leaseId),
            )
            // Drop the reply if the session, room or lease changed while waiting for it.
            if (sessionGeneration != generation || roomGeneration != joinGeneration || !scope.matches(this.session?.token, mutable.value.current?.id, leaseId)) return false
            if (!response.optBoolean("ok")) {
                mutable.value = mutable.value.copy(
                    error = response.optString(
                        "error",
                        "That action was not confirmed.",
                    ),
                )
                return false
            }
            // An ok reply without a room leaves the snapshot, including any earlier error,
            // unchanged.
            response.optJSONObject("room")?.let { payload ->
                mutable.value = mutable.value.copy(
                    current = withIdentities(RoomSummary.parse(payload)),
                    error = null,
                    permissions = RoomPermissions.parse(response.optJSONObject("permissions")),
                )
            }
            true
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // A failure is not shown if the session or room changed meanwhile.
            if (sessionGeneration != generation || roomGeneration != joinGeneration) return false
            mutable.value = mutable.value.copy(error = "That moderation action was not confirmed. Check the room before retrying.")
            false
        }
    }

    internal suspend fun invite(
        scope: RoomActionScope,
        peer: String,
    ): Boolean {
        val state = session ?: return false
        val room = mutable.value.current ?: return false
        if (!PostFields.validId(peer) || peer == state.userId || !scope.matches(state.token, room.id, leaseId)) return false

        val sessionGeneration = generation
        val roomGeneration = joinGeneration
        // The key includes the join generation, so inviting the same peer after rejoining always
        // gets a fresh client id.
        val key = "$roomGeneration:$peer"
        val now = monotonic()
        // Reuse the client id of a recent attempt so a retry is not sent as a second message.
        val reserved =
            inviteIds[key]?.takeIf { (_, reservedAt) ->
                now - reservedAt < 300_000L
            }
                ?: (UUID.randomUUID().toString() to now).also { inviteIds[key] = it }
        val clientId = reserved.first
        // The map keeps insertion order, so this evicts the oldest reservations first and holds at
        // most 200 entries; reusing an entry does not refresh its position.
        while (inviteIds.size > 200) inviteIds.remove(inviteIds.keys.first())

        return try {
            // Line breaks in the room name become spaces so the name stays on the first line and
            // the link on its own line.
            val payload =
                api
                    .request(
                        "POST",
                        "/api/dm/$peer/message",
                        state.token,
                        JSONObject()
                            .put(
                                "text",
                                "Join me in ${room.name.replace('\n', ' ').replace('\r', ' ')}\nhttps://app.example/room/${room.id}",
                            )
                            .put("clientId", clientId),
                    ).requireSuccess()
            if (sessionGeneration != generation || roomGeneration != joinGeneration || !scope.matches(session?.token, mutable.value.current?.id, leaseId)) return false
            val message = DirectMessage.parse(payload.getJSONObject("message"))
            // A mismatched sender or recipient throws here and is reported like any failed send,
            // with the client id kept for a retry.
            check(
                message.from == state.userId &&
                    message.to == peer,
            )
            // The id is released only after a confirmed send, so a later invite becomes a new
            // message. The equality test keeps a newer reservation for the same key.
            if (inviteIds[key]?.first == clientId) inviteIds.remove(key)
            true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (sessionGeneration != generation || roomGeneration != joinGeneration) return false
            mutable.value =
                mutable.value.copy(
                    error = error.message?.take(300)
                        ?: "The invite was not confirmed. Try again.",
                )
            false
        }
    }

    suspend fun inviteStatus(
        messageId: String,
        expectedToken: String,
    ): JSONObject? {
        if (!PostFields.validId(messageId) || session?.token != expectedToken) return null
        val sessionGeneration = generation
        val data =
            api.request("GET", "/api/room-invites/$messageId", expectedToken).requireSuccess()
        // Returns null if the session changed while the request was running.
        return data.takeIf { sessionGeneration == generation && session?.token == expectedToken }
    }

}
