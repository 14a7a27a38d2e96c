package ir.alrelix.mobile.data

import ir.alrelix.mobile.model.IdentityUpdates
import ir.alrelix.mobile.model.RoomChatWindow
import ir.alrelix.mobile.model.RoomLibrary
import ir.alrelix.mobile.model.RoomPermissions
import ir.alrelix.mobile.model.RoomSummary
import ir.alrelix.mobile.model.SendLedger
import ir.alrelix.mobile.network.NativeApi
import ir.alrelix.mobile.network.SocketBridge
import ir.alrelix.mobile.notifications.AccountRealtimeMode
import ir.alrelix.mobile.notifications.BackgroundWarmupQueue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

class RoomRepository(internal val scope: CoroutineScope, internal val api: NativeApi, private val loadLibrary: (String) -> RoomLibrary = ::RoomLibrary, private val syncSaved: ((SessionRecord, String, Boolean) -> Unit)? = null, private val deviceId: String) {
    private var accessGeneration = 0L
    internal var bridge: SocketBridge? = null
    internal var generation = 0L
    private var heartbeat: Job? = null
    internal var joinGeneration = 0L
    internal var leaseId: String? = null
    private var presenceHeartbeat: Job? = null
    private var refreshGeneration = 0L
    internal var registrationRetry: Job? = null
    internal var registrationRetryDelay = 0L
    private var session: SessionRecord? = null
    private var watchDirty = false
    private var watchJob: Job? = null
    private var realtimeMode: AccountRealtimeMode? = null
    internal var roomPassword = ""
    private val pendingReleases = LinkedHashMap<String, SessionRecord>()
    internal val chat = RoomChatWindow()
    internal val sends = SendLedger()
    private val identities = IdentityUpdates()
    private var privateRooms: List<RoomSummary> = emptyList()
    private var lobbyRooms: List<RoomSummary> = emptyList()
    private val inviteIds = LinkedHashMap<String, Pair<String, Long>>()
    internal val mutable = MutableStateFlow(RoomSnapshot())
    internal val mutableMedia = MutableStateFlow<RoomMediaGrant?>(null)
    private val presenceScopes = LinkedHashMap<String, Set<String>>()
    internal val attemptedWatches = LinkedHashSet<String>()
    internal val confirmedWatches = LinkedHashSet<String>()

    fun setAccount(record: SessionRecord?, mode: AccountRealtimeMode) {
        // Two null records count as the same account, so going from signed out to signed out is
        // not a switch.
        val sameAccount = session?.token == record?.token && session?.userId == record?.userId
        // The same account in the same mode only swaps in the newer record; the socket, lease and
        // room state stay as they are.
        if (sameAccount && realtimeMode == mode) {
            session = record
            return
        }
        // Same account while a room, join or media grant is active: leave everything as it is.
        if (sameAccount && mode != AccountRealtimeMode.APP && (mutable.value.current != null || mutable.value.joining || mutableMedia.value != null)) return
        val previous = mutable.value
        realtimeMode = mode
        registrationRetry?.cancel(); registrationRetry = null; registrationRetryDelay = 0
        val oldSession = session
        val oldLease = leaseId
        // The old lease is kept with the session that owned it, keyed by lease id, so it can still
        // be released after the new account takes over.
        if (oldSession != null && oldLease != null) pendingReleases[oldLease] = oldSession
        leaseId = null
        // Bumping all three counters makes every handler and loop captured with the old
        // sessionGeneration, and any join or access request still in flight, drop its result
        // instead of writing into the new account's state.
        generation++; joinGeneration++; accessGeneration++
        heartbeat?.cancel(); heartbeat = null
        presenceHeartbeat?.cancel(); presenceHeartbeat = null
        watchJob?.cancel(); watchJob = null
        watchDirty = false
        presenceScopes.clear(); attemptedWatches.clear(); confirmedWatches.clear()
        mutableMedia.value = null
        bridge?.close(); bridge = null; session = record; chat.leave(); sends.clear(); identities.clear(); resetChatActions()
        privateRooms = emptyList(); lobbyRooms = emptyList(); refreshGeneration++; inviteIds.clear(); roomPassword = ""
        val keepProfile = if (sameAccount) previous.rooms else emptyList()
        // A library that fails to load falls back to an empty one rather than blocking the switch.
        val keepLibrary = if (sameAccount) previous.library else record?.let { runCatching { loadLibrary(it.userId) }.getOrDefault(RoomLibrary()) } ?: RoomLibrary()
        // With no saved-room sync callback there is nothing to wait for, so a new account starts
        // ready.
        val keepSavedSyncReady = if (sameAccount) previous.savedSyncReady else syncSaved == null
        val keepSavedSyncBusy = if (sameAccount) previous.savedSyncBusy else false
        mutable.value = RoomSnapshot(keepProfile, library = keepLibrary, savedSyncReady = keepSavedSyncReady, savedSyncBusy = keepSavedSyncBusy, notificationsConfirmed = mode == AccountRealtimeMode.NOTIFICATIONS)
        // Signing out or pausing still resets all state but opens no socket.
        if (record == null || mode == AccountRealtimeMode.PAUSED) return
        val sessionGeneration = generation
        val socket = SocketBridge(api.authority, record.token, deviceId, notification = mode == AccountRealtimeMode.NOTIFICATIONS)
        bridge = socket
        val warmup = BackgroundWarmupQueue()
        socket.connected {
            if (generation != sessionGeneration) return@connected
            // In notification mode any connect counts as connected; otherwise it depends on
            // socket.connectedOnce.
            mutable.update { current -> current.copy(connected = mode == AccountRealtimeMode.NOTIFICATIONS || socket.connectedOnce) }
            scheduleWatches()
            val id = leaseId
            // With a lease, a still-live room is reclaimed and a stale one rejoined. Without a
            // lease, notification mode pulls first and enables the warmup queue only if the
            // generation is unchanged.
            if (id != null) socket.signal("room:${if (live(id, sessionGeneration)) "reclaim" else "rejoin"}", JSONObject().put("voiceSessionId", id))
            else if (mode == AccountRealtimeMode.NOTIFICATIONS) scope.launch { pull("notification-wake", AccountRealtimeMode.NOTIFICATIONS); if (generation == sessionGeneration) warmup.enable() }
        }
        socket.disconnected {
            if (generation != sessionGeneration) return@disconnected
            warmup.close()
            mutable.update { it.copy(connected = false, peerPresence = emptyMap(), participants = emptyList(), song = null, callRinging = false, ringingPeerId = null) }
        }
        socket.on("auth:kicked") {
            if (generation != sessionGeneration) return@on
            leaseId = null; mutableMedia.value = null; chat.leave(); sends.clear(); resetChatActions(); roomPassword = ""; joinGeneration++
            mutable.update { data -> data.copy(current = null, rooms = emptyList(), privateMessage = "Signed out from another device.", password = null, toast = null, peerPresence = emptyMap(), participants = emptyList(), joining = false, joinRequestId = 0, call = null, remoteMedia = emptySet(), callRinging = false, callFailure = null, ringingPeerId = null, screenShares = emptySet(), permissions = RoomPermissions(), song = null, connected = false) }
            // The token is forgotten only after the room state has been cleared.
            SessionStore.forget(record.token)
        }
        listOf("account:saved_rooms", "notif:preferences", "call:state", "call:incoming", "voice:socket_replaced", "status:update", "activity:update", "profile:history_changed", "dm:message", "dm:message_deleted", "dm:delivery", "dm:typing", "dm:read", "group:message", "group:changed", "message:reactions", "zandfeed:new_post", "zandfeed:update_post", "zandfeed:delete_post", "zandfeed:reaction", "zandfeed:reply", "zandfeed:reply_updated", "zandfeed:reply_deleted", "friend:request", "friend:accepted", "friend:removed").forEach { event ->
            socket.on(event) {
                if (generation != sessionGeneration) return@on
                // In notification mode signals go through the warmup queue, and the generation is
                // checked again when the queued work runs.
                if (mode == AccountRealtimeMode.NOTIFICATIONS) {
                    warmup.enqueue {
                        socket.run {
                            if (generation == sessionGeneration) pull("notification-signal", mode)
                        }
                    }
                } else {
                    pull("signal", mode)
                }
            }
        }
        socket.on("profile:update") {
            if (generation != sessionGeneration) return@on
            val user = (it.data as? JSONObject)?.optJSONObject("user") ?: return@on
            val id = user.optString("id")
            if (id.isEmpty()) return@on
            // Deleted or searchable users (searchable defaults to true) drop any stored identity.
            // Only non-searchable users keep a name, and org.json's "null" text for a JSON null is
            // treated as absent.
            if (user.optBoolean("account_deleted") || user.optBoolean("searchable", true)) identities.remove(record.userId, id) else identities.update(record.userId, id, user.optString("username").takeIf { value -> value.isNotEmpty() && value != "null" }, user.optString("avatar_file_id").takeIf { value -> value.isNotEmpty() && value != "null" }, user.optString("display_name").takeIf { value -> value.isNotEmpty() && value != "null" })
        }
        socket.on("music:state") {
            if (generation != sessionGeneration) return@on
            // A non-object payload leaves the state untouched, and a song is updated only if one
            // already exists.
            mutable.update { data -> data.copy(song = data.song?.apply(it.data as? JSONObject ?: return@on)) }
        }
        socket.signal("room:game_state") {
            if (generation != sessionGeneration) return@signal
            mutable.update { data -> data.copy(game = data.game?.apply(it.data as? JSONObject ?: return@signal)) }
        }
        socket.on("lobby:update") {
            if (generation != sessionGeneration) return@on
            socket.applyLobby(it.data as? JSONObject ?: return@on)
        }
        socket.on("chat:history") {
            if (generation != sessionGeneration) return@on
            val envelope = it.data as? JSONObject ?: return@on; val roomId = envelope.optString("roomId")
            chat.replace(envelope, live(roomId, sessionGeneration))
        }
        socket.on("chat:expired") {
            if (generation != sessionGeneration) return@on
            val envelope = it.data as? JSONObject ?: return@on; val roomId = envelope.optString("roomId")
            chat.expire(envelope, live(roomId, sessionGeneration))
        }
        socket.on("chat:message") {
            if (generation != sessionGeneration) return@on
            val envelope = it.data as? JSONObject ?: return@on; val message = envelope.optJSONObject("message") ?: return@on
            val roomId = envelope.optString("roomId"); val liveNow = live(roomId, sessionGeneration)
            // An echo of our own message confirms the pending send by its clientMessageId.
            if (liveNow && message.optString("from") == record.userId) sends.acknowledge(message.optString("clientMessageId"), message.optString("id"))
            // Sounds play only while a media grant is held. Our own or anonymous messages use
            // "Join", all others "Pop".
            if (liveNow && mutableMedia.value != null) roomEvents().playDirect("chat", if (message.optString("from") == record.userId || identities.username(message.optString("from")) == "anonymous") "Join" else "Pop")
            chat.upsert(message, roomId, liveNow)
        }
        socket.on("chat:typing") {
            if (generation != sessionGeneration) return@on
            chatTypingFromJson(it.data as? JSONObject ?: return@on)?.let { (peer, _) -> val name = identities.username(peer); chat.setTyping(peer, name, live(null, sessionGeneration)) }
        }
        socket.on("chat:reactions") {
            if (generation != sessionGeneration) return@on
            val envelope = it.data as? JSONObject ?: return@on; chat.reactions(envelope.optString("messageId"), envelope.optJSONObject("reactions"), live(envelope.optString("roomId"), sessionGeneration))
        }
        socket.on("chat:file_deleted") {
            if (generation != sessionGeneration) return@on
            val envelope = it.data as? JSONObject ?: return@on; chat.deleteFile(envelope.optString("attachmentId"), live(envelope.optString("scopeId"), sessionGeneration))
        }
        socket.on("room:state") {
            if (generation != sessionGeneration) return@on
            val envelope = it.data as? JSONObject ?: return@on
            // State for a room other than the one held by the current lease is ignored, as is any
            // state arriving after the lease or room was cleared.
            if (leaseId == null || mutable.value.current == null || envelope.optString("roomSessionId") != leaseId) return@on
            // A permission key missing from the envelope keeps its previous value.
            mutable.update { data -> data.copy(peerPresence = envelope.objectMap("peerPresence"), participants = envelope.users("activeMembers", identities), remoteMedia = envelope.peerSet("mediaStates"), screenShares = envelope.peers("screenSharers"), permissions = data.permissions.copy(chatSendPermissions = envelope.optString("chatSendPermission", data.permissions.chatSendPermissions), chatSendScope = envelope.optString("chatSendScope", data.permissions.chatSendScope), chatImagePermission = envelope.optString("chatImagePermission", data.permissions.chatImagePermission), chatVoicePermission = envelope.optString("chatVoicePermission", data.permissions.chatVoicePermission), chatFilePermission = envelope.optString("chatFilePermission", data.permissions.chatFilePermission), micPermission = envelope.optString("micPermission", data.permissions.micPermission), micSpeakerPermission = envelope.optString("micSpeakerPermission", data.permissions.micSpeakerPermission)), directRequests = envelope.peers("directChatRequests")) }
        }
        listOf("media:state", "deafen:state").forEach { event ->
            socket.on(event) {
                if (generation != sessionGeneration) return@on
                val envelope = it.data as? JSONObject ?: return@on
                // A null lease never equals optString's non-null result, so these events are
                // ignored while no lease is held.
                if (leaseId != envelope.optString("voiceSessionId")) return@on
                mutable.update { data -> data.copy(remoteMedia = envelope.peerSet("mediaStates"), screenShares = envelope.peers("screenSharers")) }
            }
        }
        listOf("voice:force_mute", "voice:force_unmute").forEach { event ->
            socket.on(event) {
                if (generation != sessionGeneration) return@on
                val envelope = it.data as? JSONObject ?: return@on
                if (leaseId != envelope.optString("voiceSessionId")) return@on
                val snapshot = mutableMedia.value
                // desktop-share-audio applies only while screen audio is being shared; any other
                // type always applies.
                val typeKnown = when (envelope.optString("type")) { "desktop-share-audio" -> snapshot?.screenAudioSharing == true; else -> true }
                if (!typeKnown) return@on
                // The stream and capture are dropped. Sharing survives if a screen or screen audio
                // share was active, and screen audio survives only alongside a screen share.
                mutableMedia.update { current -> current?.copy(stream = null, capture = null, sharing = current.screen || current.screenAudioSharing, screenAudioSharing = current.screen && current.screenAudioSharing) }
                mutable.update { current -> current.copy(media = false, remoteMedia = emptySet(), connection = "idle", protectedSystemAudioAvailable = snapshot != null) }
                // Force-mute also withdraws protected system audio; the toast appears only if a
                // media grant existed when the event arrived.
                if (event == "voice:force_mute") mutable.update { it.copy(protectedSystemAudioAvailable = false, toast = if (snapshot != null && (event != "voice:force_unmute" || snapshot.screenAudioSharing)) "System audio automation is no longer permitted." else null) }
            }
        }
        listOf("voice:kicked", "voice:session_replaced").forEach { event ->
            socket.on(event) {
                if (generation != sessionGeneration) return@on
                val envelope = it.data as? JSONObject ?: return@on
                if (leaseId != envelope.optString("voiceSessionId")) return@on
                // Stopping the heartbeat here means no lease heartbeats are sent again on this
                // connection.
                leaseId = null; heartbeat?.cancel(); heartbeat = null; mutableMedia.value = null; joinGeneration++
                mutable.update { data -> data.copy(current = null, panel = null, participants = emptyList(), remoteMedia = emptySet(), peerPresence = emptyMap(), connection = "idle", protectedSystemAudioAvailable = false, selectedMember = null, roomSheet = RoomSheet.None, call = null, callRingingId = null, callRinging = false, callRingingPeerId = null, callFailure = null, screenShares = emptySet(), screenSharePrompt = null, screenAudioEnabled = false, screenViewerId = null, toast = null, lastLeft = data.current, password = null) }
            }
        }
        // The socket is dropped only while a lease is held; the connection state is cleared either
        // way.
        socket.on("voice:socket_replaced") { if (generation == sessionGeneration && leaseId != null) socket.disconnect(); if (generation == sessionGeneration) mutable.update { it.copy(connected = false, peerPresence = emptyMap(), participants = emptyList(), song = null, callRinging = false, ringingPeerId = null) } }
        listOf("room:user_joined", "room:user_left").forEach { event ->
            socket.on(event) {
                if (generation != sessionGeneration) return@on
                val envelope = it.data as? JSONObject ?: return@on
                if (leaseId == null) return@on
                if (mutableMedia.value != null) roomEvents().playDirect("member", when { event.endsWith("left") && envelope.optString("reason") == "kicked" -> "admin-kick"; event.endsWith("left") -> "leave"; identities.username(envelope.optString("peerId")) == "anonymous" -> "join-anon"; else -> "Join" })
                // Every join or leave reloads the room summary, and a null result leaves the lists
                // unchanged.
                scope.launch { loadSummary()?.let { data -> mutable.update { current -> current.copy(onlineRooms = data.first, myRooms = data.second) } } }
            }
        }
        // The socket connects only after every handler is registered, so no early event is missed.
        socket.connect()
        // Notification mode runs without voice or presence heartbeats.
        if (mode != AccountRealtimeMode.NOTIFICATIONS) {
        // A failed heartbeat is ignored; the next tick tries again.
        heartbeat = scope.launch { while (generation == sessionGeneration) { delay(15_000); val id = leaseId; if (id != null && socket.socket.connected()) try { val result = socket.ack("voice:heartbeat", JSONObject().put("voiceSessionId", id)); if (generation == sessionGeneration && leaseId == id && !result.optBoolean("ok") && result.optString("code") == "VOICE_SESSION_REPLACED") { leaseId = null; mutableMedia.value = null; chat.leave(); sends.clear(); resetChatActions(); roomPassword = ""; joinGeneration++; mutable.value = mutable.value.copy(current = null, participants = emptyList(), joining = false, roomNotice = "This room session ended on another device.", permissions = RoomPermissions(), call = null, screenShares = emptyList(), callRinging = false) } } catch (e: CancellationException) { throw e } catch (e: Exception) { } } }
        presenceHeartbeat = scope.launch {
            while (generation == sessionGeneration) {
                delay(15_000)
                // Presence is sent only when the socket and the published state both report
                // connected, and a successful round also reschedules watches.
                if (socket.socket.connected() && mutable.value.connected) {
                    // Cancellation is rethrown so cancelling the job stops the loop; any other
                    // failure waits for the next tick.
                    try { socket.ack("presence:heartbeat") } catch (e: CancellationException) { throw e } catch (e: Exception) { }
                    if (generation == sessionGeneration) scheduleWatches()
                }
            }
        }
        }
    }

}
