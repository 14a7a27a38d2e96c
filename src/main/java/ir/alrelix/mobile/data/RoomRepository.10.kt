package ir.alrelix.mobile.data

import ir.alrelix.mobile.model.RoomActionScope
import ir.alrelix.mobile.model.RoomChatWindow
import ir.alrelix.mobile.model.RoomPermissions
import ir.alrelix.mobile.model.SendLedger
import ir.alrelix.mobile.network.NativeApi
import ir.alrelix.mobile.network.SocketBridge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class RoomRepository(
    internal val api: NativeApi,
    internal val scope: CoroutineScope,
    internal val chat: RoomChatWindow,
    internal val sends: SendLedger
) {
    private var accessGeneration = 0L
    internal var bridge: SocketBridge? = null
    internal var generation = 0L
    internal var joinGeneration = 0L
    internal var leaseId: String? = null
    private var session: SessionRecord? = null
    internal var roomPassword = ""

    // Voice sessions that still have to be released on the server, keyed by voice session id.
    private val pendingReleases = LinkedHashMap<String, SessionRecord>()
    private val inviteIds = LinkedHashMap<String, Pair<String, Long>>()
    internal val mutable: MutableStateFlow<RoomSnapshot> = MutableStateFlow(RoomSnapshot())
    internal val mutableMedia = MutableStateFlow<RoomMediaGrant?>(null)

    private fun joinBody(password: String, code: String?, inviteMessageId: String?): JSONObject =
        JSONObject().put("roomConversationProtocol", 1).apply {
            // An empty password is omitted rather than sent as an empty field.
            if (password.isNotEmpty()) put("password", password)
            if (code != null) put("code", code)
            if (inviteMessageId != null) put("inviteMessageId", inviteMessageId)
        }

    // True while the join started at the given generations is still the current one.
    private fun joinOwned(
        generation: Long,
        joinGeneration: Long,
        accessGeneration: Long,
        scope: RoomActionScope
    ): Boolean =
        this.generation == generation &&
            joinGeneration == this.joinGeneration &&
            this.accessGeneration == accessGeneration &&
            scope.matches(session?.token, mutable.value.current?.id, leaseId)

    fun leave() {
        val session = session
        val leaseId = leaseId
        if (leaseId != null && session != null) {
            // Queued under the lease id before it is cleared below, so the server-side voice
            // session can still be released.
            pendingReleases[leaseId] = session
        }
        this.leaseId = null
        setTyping(false)
        // Bumping both generations makes joinOwned false for any join still in flight, so its late
        // result is ignored.
        joinGeneration += 1
        accessGeneration += 1
        bridge?.emit("room:leave")
        chat.leave()
        sends.clear()
        resetChatActions()
        roomPassword = ""
        inviteIds.clear()
        mutable.value = mutable.value.copy(
            current = null,
            members = emptyList(),
            joining = false,
            passwordRequired = false,
            error = null,
            permissions = RoomPermissions(),
            pinned = null,
            typingUsers = emptyList(),
            muted = false
        )
        mutableMedia.value = null
        publishDirectory()
        scope.launch {
            // Failures are swallowed here. Unreleased entries stay queued and are retried by the
            // next flush.
            runCatching { flushReleases() }
        }
    }

    internal suspend fun flushReleases() {
        // Iterates over a copy because the map can change while a request is suspended.
        for ((voiceSessionId, record) in pendingReleases.toMap()) {
            val result = api.request(
                "POST",
                "/api/voice/release",
                record.token,
                JSONObject().put("voiceSessionId", voiceSessionId)
            )
            // These statuses count as done, so the entry is dropped. Any other status leaves it
            // for a later flush.
            if (result.status in listOf(200, 401, 403, 409)) {
                // Only drop the entry if it was not replaced by a newer session meanwhile.
                if (pendingReleases[voiceSessionId]?.token == record.token) {
                    pendingReleases.remove(voiceSessionId)
                }
            } else {
                result.requireSuccess()
            }
        }
    }

    suspend fun leaveForCall(expectedToken: String): Boolean {
        if (session?.token != expectedToken) return false
        leave()
        flushReleases()
        // True only if the same session is still active and nothing rejoined a room while the
        // flush was suspended.
        return session?.token == expectedToken && mutable.value.current == null && leaseId == null
    }

    suspend fun directCallAck(event: String, expectedToken: String, payload: JSONObject): JSONObject {
        require(event in setOf("call:heartbeat", "call:media_ready"))
        val generation = generation
        val bridge = bridge ?: error("Realtime unavailable")
        check(session?.token == expectedToken && mutable.value.connected)
        val response = bridge.ack(event, payload)
        // Re-checked after the suspension. If the session, generation or bridge changed meanwhile,
        // the reply is rejected with an IllegalStateException.
        check(session?.token == expectedToken && this.generation == generation && this.bridge === bridge)
        return response
    }

    internal suspend fun activityAck(event: String, boundary: RoomActionScope, payload: JSONObject): JSONObject {
        require(event in RoomActivitiesRepository.commands + setOf("music:sync", "room:game_sync"))
        val generation = generation
        val joinGeneration = joinGeneration
        val bridge = bridge ?: error("Realtime unavailable")
        check(
            boundary.matches(session?.token, mutable.value.current?.id, leaseId) &&
                mutable.value.connected &&
                !mutable.value.joining
        )
        // Copies the payload so adding roomId never changes the caller's object.
        val body = JSONObject(payload.toString())
        // Game events carry no room id.
        if (!event.startsWith("room:game_")) {
            body.put("roomId", boundary.roomId)
        }
        val response = bridge.ack(event, body)
        // The ack is rejected if a reconnect, rejoin or room change happened while it was pending.
        check(
            this.generation == generation &&
                this.joinGeneration == joinGeneration &&
                this.bridge === bridge &&
                boundary.matches(session?.token, mutable.value.current?.id, leaseId)
        )
        return response
    }
}
