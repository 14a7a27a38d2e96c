package ir.alrelix.mobile.data

import ir.alrelix.mobile.model.PostFields
import ir.alrelix.mobile.model.RoomAccessCheck
import ir.alrelix.mobile.model.RoomActionScope
import ir.alrelix.mobile.model.RoomChatWindow
import ir.alrelix.mobile.model.RoomLibrary
import ir.alrelix.mobile.model.RoomPermissions
import ir.alrelix.mobile.model.RoomSummary
import ir.alrelix.mobile.model.SendLedger
import ir.alrelix.mobile.network.NativeApi
import ir.alrelix.mobile.network.RoomVoiceEndpoint
import ir.alrelix.mobile.network.SocketBridge
import ir.alrelix.mobile.notifications.AccountRealtimeMode
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

class RoomRepository(
    private val api: NativeApi,
    private val saveLibrary: (String, RoomLibrary) -> Unit,
    private var realtimeMode: AccountRealtimeMode,
    private val scope: CoroutineScope
) {
    private val mutable = MutableStateFlow(RoomSnapshot())
    val state: StateFlow<RoomSnapshot> = mutable
    private val mutableMedia = MutableStateFlow<RoomMediaGrant?>(null)
    private val chat = RoomChatWindow()
    private val sends = SendLedger()
    private var bridge: SocketBridge? = null
    private var session: SessionRecord? = null
    private var roomPassword: String = ""
    private var generation = 0L
    private var leaseId: String? = null
    private val pendingReleases = LinkedHashMap<String, SessionRecord>()
    private var joinGeneration = 0L
    private var accessGeneration = 0L

    /**
     * Joins [room], or the room behind [code], and connects its chat and voice session.
     * Returns whether this attempt is still the active one when it finishes.
     */
    suspend fun join(room: RoomSummary?, password: String, reconnecting: Boolean, code: String? = null, inviteMessageId: String? = null): Boolean {
        // Rooms are joined only in APP realtime mode; any other mode returns false without
        // touching state.
        if (realtimeMode != AccountRealtimeMode.APP) {
            return false
        }
        // Passwords over 128 characters are rejected, and so is a call with neither a room nor a
        // code. This guarantees `room` is non-null below whenever `code` is null.
        if (password.length > 128 || (room == null && code == null)) return false
        // A fresh join is refused while another is in progress; reconnects may overlap one.
        if (!reconnecting && mutable.value.joining) return false
        val path = if (code != null) "/api/rooms/join-by-code" else "/api/rooms/" + room!!.id + "/join"
        val owner = mutable.value.current
        // Join response already fetched while checking access from the current room.
        var prefetched: JSONObject? = null
        // When switching rooms, access is checked with a join request before leaving. A refused or
        // failed check keeps the current room connected.
        if (!reconnecting && owner != null) {
            if (owner.id == room?.id && !mutable.value.joining) return true
            val currentSession = session ?: return false
            val sessionGeneration = generation
            val pendingGeneration = joinGeneration
            // Each access check takes a new number, so a newer check makes this one stale.
            val attempt = ++accessGeneration
            val actionScope = RoomActionScope(currentSession.token, owner.id, leaseId)
            if (!mutable.value.connected) {
                mutable.value = mutable.value.copy(
                    notice = "Wait for the connection, then try again."
                )
                return false
            }
            mutable.value = mutable.value.copy(joining = true, notice = null)
            try {
                val joinResult = api.request("POST", path, currentSession.token, joinBody(password, code, inviteMessageId))
                val voiceSessionId = joinResult.body.optJSONObject("voiceSession")?.optString("id")?.takeIf(PostFields::validId)
                // Once this attempt is superseded, it must not write any state.
                if (!joinOwned(this, sessionGeneration, pendingGeneration, attempt, actionScope)) {
                    // Release a new voice lease that this attempt no longer owns.
                    if (joinResult.status in 200..299 && voiceSessionId != null && voiceSessionId != actionScope.voiceSessionId) {
                        pendingReleases[voiceSessionId] = currentSession
                        flushReleases()
                    }
                    return false
                }
                if (joinResult.status in 200..299) {
                    val response = joinResult.requireSuccess()
                    // The server returned the current room and the current lease, so nothing needs
                    // to change.
                    if (response.optString("roomId") == owner.id && voiceSessionId == leaseId) {
                        mutable.value = mutable.value.copy(joining = false, notice = null)
                        roomPassword = password
                        return true
                    }
                    // This response is reused as the join response below, so no second join
                    // request is sent.
                    prefetched = response
                } else if (!RoomAccessCheck.ownsConflict(joinResult.status, joinResult.body, actionScope)) {
                    joinResult.requireSuccess()
                }
            } catch (cancelled: CancellationException) {
                if (joinOwned(this, sessionGeneration, pendingGeneration, attempt, actionScope)) {
                    mutable.value = mutable.value.copy(
                        joining = false
                    )
                }
                throw cancelled
            } catch (failure: Exception) {
                if (joinOwned(this, sessionGeneration, pendingGeneration, attempt, actionScope)) {
                    mutable.value = mutable.value.copy(
                        joining = false,
                        notice = failure.message?.take(300) ?: "Room access could not be checked. Your current connection was kept."
                    )
                }
                return false
            }
            // Bumping joinGeneration makes any join still in flight stale. The join then continues
            // only if the room clears within 15 seconds without a session change.
            leave()
            val transition = joinGeneration + 1
            joinGeneration = transition
            try {
                withTimeout(15_000) { state.first { snapshot -> generation != sessionGeneration || snapshot.current == null } }
            } catch (timeout: TimeoutCancellationException) {
                if (generation == sessionGeneration && transition == joinGeneration) {
                    mutable.value = mutable.value.copy(
                        notice = "The connection could not be restored. Try joining again."
                    )
                }
                return false
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                if (generation == sessionGeneration && transition == joinGeneration) {
                    mutable.value = mutable.value.copy(
                        notice = "The connection could not be restored. Try joining again."
                    )
                }
                return false
            }
            // A changed generation means the session was replaced while waiting.
            if (generation != sessionGeneration || transition != joinGeneration) return false
        }
        val currentSession = session ?: return false
        val socketBridge = bridge ?: return false
        val sessionGeneration = generation
        // Claiming the next joinGeneration here is what lets older attempts detect that they are
        // superseded.
        val pendingGeneration = joinGeneration + 1
        joinGeneration = pendingGeneration
        if (!mutable.value.connected) {
            mutable.value = mutable.value.copy(
                notice = "Wait for the connection, then try again."
            )
            return false
        }
        if (!reconnecting) {
            // The old lease is queued for release before `room:leave` is sent, so it is released
            // even though leaseId is cleared here.
            leaseId?.let { previousLease ->
                pendingReleases[previousLease] = currentSession
                leaseId = null
                socketBridge.emit("room:leave")
            }
            resetChatActions()
            // A join by code has no room id yet. The chat is re-entered below once the response
            // names the room.
            chat.enter(room?.id ?: "")
        }
        // A reconnect keeps the messages already shown; a new join clears them.
        mutable.value = mutable.value.copy(
            joining = true,
            current = room,
            messages = if (reconnecting) mutable.value.messages else emptyList(),
            notice = null,
            permissions = RoomPermissions(),
            conversationReactionPolicy = emptyList(),
            chatReactionsDegraded = false,
            reactionPolicyTrusted = false
        )
        roomPassword = password
        try {
            // Leases queued earlier are released before a new one is requested.
            flushReleases()
            if (generation != sessionGeneration || pendingGeneration != joinGeneration) return false
            val response = prefetched ?: api.request("POST", path, currentSession.token, joinBody(password, code, inviteMessageId)).requireSuccess()
            val voiceSessionId = response.getJSONObject("voiceSession").getString("id")
            // A lease granted after this attempt was superseded would otherwise never be released.
            if (generation != sessionGeneration || pendingGeneration != joinGeneration) {
                pendingReleases[voiceSessionId] = currentSession
                flushReleases()
                return false
            }
            val previousVoiceSession = leaseId
            leaseId = voiceSessionId
            val joined = RoomSummary.parse(response.getJSONObject("room"))
            // The chat window and send ledger reset only on a room change, or on a reconnect that
            // received a new lease.
            if (chat.roomId == joined.id) {
                if (reconnecting && previousVoiceSession != voiceSessionId) {
                    chat.enter(joined.id)
                    sends.clear()
                }
            } else {
                chat.enter(joined.id)
                sends.clear()
            }
            val endpoint = RoomVoiceEndpoint.resolve(response, api.authority)
            val joinAck = JSONObject().put("roomId", joined.id).put("sessionToken", currentSession.token).put("roomJoinToken", response.getString("roomJoinToken")).put("roomConversationProtocol", 1)
                .let { payload -> socketBridge.ack("room:join", payload) }
            if (generation != sessionGeneration || pendingGeneration != joinGeneration) return false
            if (joinAck.optBoolean("ok")) {
                val current = withIdentities(RoomSummary.parse(joinAck.getJSONObject("room")))
                val library = mutable.value.library.visited(current.id, System.currentTimeMillis())
                saveLibrary(currentSession.userId, library)
                mutable.value = mutable.value.copy(
                    joining = false,
                    current = current,
                    notice = null,
                    library = library,
                    permissions = RoomPermissions.parse(joinAck.optJSONObject("roomPermissions")),
                    reactionPolicyTrusted = joinAck.optBoolean("roomChatReactions")
                )
                mutableMedia.value = RoomMediaGrant(
                    userId = currentSession.userId,
                    roomId = current.id,
                    roomName = current.name,
                    leaseId = voiceSessionId,
                    mediaToken = response.getString("livekitToken"),
                    authority = endpoint,
                    responseToken = currentSession.token
                )
                publishDirectory()
                scope.launch {
                    // Rechecked inside the launch because it runs after this method may already
                    // have been superseded.
                    if (generation == sessionGeneration && pendingGeneration == joinGeneration) {
                        try {
                            refreshPresence()
                        } catch (cancelled: CancellationException) {
                            throw cancelled
                        } catch (ignored: Exception) {
                            // A failed presence refresh does not undo the join.
                        }
                    }
                }
            } else {
                error(joinAck.optString("error", "Room entry failed"))
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            // Cleanup runs only if this attempt still owns the state; otherwise it would undo a
            // newer join.
            if (generation == sessionGeneration && pendingGeneration == joinGeneration) {
                leaseId?.let { previousLease -> pendingReleases[previousLease] = currentSession }
                leaseId = null
                // Errors from the background release are dropped, so the failure notice below is
                // still set.
                scope.launch { runCatching { flushReleases() } }
                socketBridge.emit("room:leave")
                mutableMedia.value = null
                chat.leave()
                resetChatActions()
                roomPassword = ""
                mutable.value = mutable.value.copy(
                    current = null,
                    messages = emptyList(),
                    joining = false,
                    notice = failure.message?.take(300) ?: "Room entry failed.",
                    pinnedMessage = null,
                    conversationReactionPolicy = emptyList(),
                    chatReactionsDegraded = false
                )
            }
            return false
        }
        // A failed history refresh leaves the join in place and only sets a notice.
        try {
            socketBridge.ack("chat:history:request", JSONObject())
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            if (generation == sessionGeneration && pendingGeneration == joinGeneration) {
                mutable.value = mutable.value.copy(
                    notice = "Room joined. Chat history could not be refreshed. Reconnect to try again."
                )
            }
        }
        // The result is true only if no newer join or session change happened meanwhile.
        return generation == sessionGeneration && pendingGeneration == joinGeneration
    }

}
