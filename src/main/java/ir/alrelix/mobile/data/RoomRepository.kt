/*
 * Keeps one account's realtime room state: a socket bridge for the session, the joined room with
 * its voice lease, room chat and typing, presence watches and the merged room directory, published
 * through `state`, `mediaGrant` and `events`. `setAccount` tears all of this down and builds a new
 * socket, raising `generation` so callbacks and loops from the old socket stop. Each suspending
 * method records `generation`, `joinGeneration` or `accessGeneration` before it waits and drops
 * its result when one of them has moved. A voice lease that stops being current goes into
 * `pendingReleases`, and `flushReleases` posts those to the server. Chat, reaction, moderation and
 * activity calls need the room, conversation and lease that `join` sets up.
 */
package ir.alrelix.mobile.data

import ir.alrelix.mobile.model.ChatMessage
import ir.alrelix.mobile.model.Conversation
import ir.alrelix.mobile.model.DirectMessage
import ir.alrelix.mobile.model.IdentityUpdates
import ir.alrelix.mobile.model.PostFields
import ir.alrelix.mobile.model.ProfileIdentity
import ir.alrelix.mobile.model.RoomAccessCheck
import ir.alrelix.mobile.model.RoomActionScope
import ir.alrelix.mobile.model.RoomChatWindow
import ir.alrelix.mobile.model.RoomCode
import ir.alrelix.mobile.model.RoomFormRules
import ir.alrelix.mobile.model.RoomLibrary
import ir.alrelix.mobile.model.RoomPermissions
import ir.alrelix.mobile.model.RoomReaction
import ir.alrelix.mobile.model.RoomSummary
import ir.alrelix.mobile.model.RoomTyping
import ir.alrelix.mobile.model.SendLedger
import ir.alrelix.mobile.network.NativeApi
import ir.alrelix.mobile.network.RoomVoiceEndpoint
import ir.alrelix.mobile.network.SocketBridge
import ir.alrelix.mobile.notifications.AccountRealtimeMode
import ir.alrelix.mobile.notifications.BackgroundWarmupQueue
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject

/**
 * `revoke` gets the session token when the lobby answers 401. `loadLibrary` and `saveLibrary` read
 * and write the room library per user id and default to an empty library and a no-op. When
 * `syncSaved` is set, it takes over toggling saved rooms and a new account starts with
 * `savedSyncReady` false.
 */
internal class RoomRepository(internal val api: NativeApi, internal val scope: CoroutineScope, internal val revoke: suspend (String) -> Unit, private val loadLibrary: (String) -> RoomLibrary = { RoomLibrary() }, private val saveLibrary: (String, RoomLibrary) -> Unit = { _, _ -> }, private val syncSaved: ((SessionRecord, String, Boolean) -> Unit)? = null) {
    // The signed-in account, or null. Most guards compare its token with the token the caller
    // expects.
    private var session: SessionRecord? = null
    internal var bridge: SocketBridge? = null
    // Voice session id of the joined room, or null when not in one. Room, media and voice events
    // are accepted only when their `voiceSessionId` equals it.
    internal var leaseId: String? = null
    // Raised on every account or mode change. Socket handlers, heartbeats and in-flight requests
    // compare it with the value they captured and stop on a mismatch.
    internal var generation = 0L
    // Raised by every join, leave, kick and session replacement, so results of an older join, send
    // or moderation are dropped.
    internal var joinGeneration = 0L
    // Raised by `setAccount`, `leave` and each access check in `join`. Only the newest access
    // check can change the room.
    private var accessGeneration = 0L
    // Numbers `refresh` calls so that only the newest one writes the directory or errors.
    private var refreshGeneration = 0L
    // Key of the single send in flight: generation, join generation and conversation epoch. While
    // it is set, `send` refuses a second message.
    private var activeSend: Triple<Long, Long, String>? = null
    private var realtimeMode = AccountRealtimeMode.APP
    internal var roomPassword = ""
    internal var registrationRetry: Job? = null
    internal var registrationRetryDelay = 0L
    private var heartbeat: Job? = null
    private var presenceHeartbeat: Job? = null
    internal var typingJob: Job? = null
    // Voice sessions that still have to be released on the server, keyed by voice session id.
    private val pendingReleases = linkedMapOf<String, SessionRecord>()
    internal val chat = RoomChatWindow()
    internal val sends = SendLedger()
    private val identities = IdentityUpdates()
    internal val typing = RoomTyping()
    // `typingActive` and `lastTypingAt` throttle the typing signals sent by `setTyping`.
    private var typingActive = false
    private var lastTypingAt = Long.MIN_VALUE
    // Private rooms from `refresh` and lobby rooms from `applyLobby`. `publishDirectory` merges
    // the two lists.
    private var privateRooms: List<RoomSummary> = emptyList()
    private var lobbyRooms: List<RoomSummary> = emptyList()
    // Maps "joinGeneration:peerId" to a client message id and the monotonic millisecond time it
    // was reserved. Insertion order lets `invite` drop the oldest entries first.
    private val inviteIds = linkedMapOf<String, Pair<String, Long>>()
    // Random per repository instance, so every socket this object opens presents the same device
    // id.
    private val deviceId = "native-${UUID.randomUUID()}"
    internal val mutable = MutableStateFlow(RoomSnapshot())
    val state = mutable.asStateFlow()
    internal val mutableMedia = MutableStateFlow<RoomMediaGrant?>(null)
    val mediaGrant = mutableMedia.asStateFlow()
    // Caller key to a set of watched user ids. The union of all sets is kept at 32 users or fewer.
    private val presenceScopes = linkedMapOf<String, Set<String>>()
    // `attemptedWatches` holds every user a watch was sent for, acknowledged or not, so it can
    // still be unwatched. `confirmedWatches` holds only users whose watch was acknowledged.
    internal val attemptedWatches = linkedSetOf<String>()
    internal val confirmedWatches = linkedSetOf<String>()
    private var watchJob: Job? = null
    // Set by `scheduleWatches`, so a sync loop already running makes one more pass.
    private var watchDirty = false
    // Serialises `syncPresenceWatches` and `refreshPresence` so their watch and unwatch acks do
    // not interleave.
    private val presenceLock = Mutex()
    // Holds up to 64 events for slow collectors; beyond that, `emit` suspends the emitting
    // coroutine.
    internal val mutableEvents = MutableSharedFlow<AccountEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<AccountEvent> = mutableEvents.asSharedFlow()

    // Null when no room conversation is loaded.
    val conversationEpoch: String?
        get() = chat.conversation?.epoch

    // The message is appended under the room id from the same JSON. The snapshot is republished
    // only when `chat.append` reports a change.
    fun acceptUploaded(value: JSONObject) {
        ChatMessage.parse(value)?.let { message ->
            if (chat.append(value.optString("roomId"), message)) publishChat()
        }
    }

    // Sends the user's activity over the socket and returns the raw ack. It throws if the session
    // token no longer matches `expectedToken`, if there is no bridge, or if the socket is not
    // connected before or after the ack.
    suspend fun publishActivity(value: JSONObject?, expectedToken: String?): JSONObject {
        val owner = session?.takeIf { it.token == expectedToken } ?: throw IllegalStateException("Activity owner changed")
        val transport = bridge ?: throw IllegalStateException("Realtime unavailable")
        val transportGeneration = generation
        if (!mutable.value.connected) throw IllegalStateException("Check failed.")
        val payload = JSONObject().put("activity", value ?: JSONObject.NULL)
        // The cast throws ClassCastException if the ack is not a JSONObject.
        val ack = transport.ack("activity:set", payload) as JSONObject
        // The owner or the transport may have changed while the ack was pending.
        if (transportGeneration != generation || session?.token != owner.token || bridge !== transport || !mutable.value.connected) {
            throw IllegalStateException("Check failed.")
        }
        return ack
    }

    // Switches the realtime connection to `record` in `mode`. If the account and mode are
    // unchanged, only the stored record is replaced and the socket stays open.
    fun setAccount(record: SessionRecord?, mode: AccountRealtimeMode) {
        // Two nulls also count as the same account, so signing out twice returns early.
        val sameAccount = session?.token == record?.token && session?.userId == record?.userId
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
        // The old lease is queued with the old session, so its release is later posted with the
        // old token.
        if (oldSession != null && oldLease != null) pendingReleases[oldLease] = oldSession
        leaseId = null
        // Bumping all three counters makes every socket callback, heartbeat, join and send started
        // under the old account stale.
        generation++; joinGeneration++; accessGeneration++
        heartbeat?.cancel(); heartbeat = null
        presenceHeartbeat?.cancel(); presenceHeartbeat = null
        watchJob?.cancel(); watchJob = null
        watchDirty = false
        presenceScopes.clear(); attemptedWatches.clear(); confirmedWatches.clear()
        mutableMedia.value = null
        // The bridge is closed before the session is replaced, so no further pushes arrive for the
        // old token.
        bridge?.close(); bridge = null; session = record; chat.leave(); sends.clear(); identities.clear(); resetChatActions()
        privateRooms = emptyList(); lobbyRooms = emptyList(); refreshGeneration++; inviteIds.clear(); roomPassword = ""
        // The same account in a new mode keeps its room list, library and saved-sync flags. A
        // different account loads its library and falls back to an empty one if loading throws.
        // Saved sync starts ready only when there is no `syncSaved`.
        val keepProfile = if (sameAccount) previous.rooms else emptyList()
        val keepLibrary = if (sameAccount) previous.library else record?.let { runCatching { loadLibrary(it.userId) }.getOrDefault(RoomLibrary()) } ?: RoomLibrary()
        val keepSavedSyncReady = if (sameAccount) previous.savedSyncReady else syncSaved == null
        val keepSavedSyncBusy = if (sameAccount) previous.savedSyncBusy else false
        mutable.value = RoomSnapshot(keepProfile, library = keepLibrary, savedSyncReady = keepSavedSyncReady, savedSyncBusy = keepSavedSyncBusy, notificationsOnly = mode == AccountRealtimeMode.NOTIFICATIONS)
        // With no account, or in PAUSED mode, the state is reset and no socket is opened.
        if (record == null || mode == AccountRealtimeMode.PAUSED) return
        // Every handler below checks this value, so events from this socket are ignored once the
        // account changes again.
        val sessionGeneration = generation
        val socket = SocketBridge(api.authority, record.token, deviceId, notificationsOnly = mode == AccountRealtimeMode.NOTIFICATIONS)
        bridge = socket
        // One queue shared by connect setup, disconnect reset and the account-event forwarding
        // below.
        val warmup = BackgroundWarmupQueue()
        val notificationsOnly = mode == AccountRealtimeMode.NOTIFICATIONS
        // Socket callbacks arrive on the socket's own thread. Each one runs on scope instead, and
        // only while this account's generation is current; a push that fails to parse is dropped.
        fun handle(block: suspend () -> Unit) {
            scope.launch {
                if (generation != sessionGeneration) return@launch
                try { block() } catch (e: CancellationException) { throw e } catch (e: Exception) { }
            }
        }
        // Each connect, including reconnects, re-runs the presence sync, lease reclaim and account
        // setup.
        socket.connected {
            handle {
                // In notification mode any connect counts as connected; otherwise the socket must
                // still be connected when this runs.
                mutable.update { current -> current.copy(connected = notificationsOnly || socket.socket.connected()) }
                scheduleWatches()
                val id = leaseId
                // With a lease, a room whose media grant still holds that lease is reclaimed and a
                // stale one rejoined.
                if (id != null) socket.emit("room:${if (mutableMedia.value?.voiceSessionId == id) "reclaim" else "rejoin"}", JSONObject().put("voiceSessionId", id))
                // Registers the socket for this account; notification mode also pulls the profile
                // and preferences and releases the warmup queue.
                RoomAccountSetup(socket, record, this, sessionGeneration, notificationsOnly, warmup).run()
            }
        }
        socket.disconnected {
            handle {
                mutable.update { it.copy(connected = false) }
                RoomReset(warmup, this)()
            }
        }
        // The room, chat, media grant and room list are cleared at once, with the sign-out
        // message, and `SessionRevoke` then gets this record. The lease is dropped without being
        // queued for release.
        socket.on("auth:kicked") {
            handle {
                leaseId = null; mutableMedia.value = null; chat.leave(); sends.clear(); resetChatActions(); roomPassword = ""; joinGeneration++
                mutable.update { data -> data.copy(current = null, rooms = emptyList(), error = "Signed out from another device.", joining = false, permissions = RoomPermissions(), connected = false) }
                SessionRevoke(this, record)()
            }
        }
        // Account-wide events that do not depend on the joined room are forwarded as account
        // events tagged with this record.
        listOf("account:saved_rooms", "notif:preferences", "call:state", "call:incoming", "voice:socket_replaced", "status:update", "activity:update", "profile:history_changed", "dm:message", "dm:message_deleted", "dm:delivery", "dm:typing", "dm:read", "group:message", "group:changed", "message:reactions", "zandfeed:new_post", "zandfeed:update_post", "zandfeed:delete_post", "zandfeed:reaction", "zandfeed:reply", "zandfeed:reply_updated", "zandfeed:reply_deleted", "friend:request", "friend:accepted", "friend:removed").forEach { event ->
            // In notification mode, events that arrive before the account is ready wait in the
            // warmup queue.
            socket.on(event) { value -> handle { AccountEventEmit(notificationsOnly, warmup, this, event, value, record)() } }
        }
        socket.on("profile:update") { value -> handle { ProfileUpdateEmit(value, this, record)() } }
        socket.on("music:state") { value -> handle { MusicStateEmit(this, record, value)() } }
        listOf("room:game_state", "room:game_changed").forEach { event ->
            socket.signal(event) { handle { acceptServerGameChanged(record) } }
        }
        socket.on("lobby:update") { value -> handle { acceptShellLobby(value) } }
        socket.on("chat:history") { value -> handle { RoomRepositorySetAccountSuspendLambda10(this, value)() } }
        socket.on("chat:expired") { value -> handle { RoomRepositorySetAccountSuspendLambda11(this, value)() } }
        socket.on("chat:message") { value -> handle { handleChatMessage(value) } }
        socket.on("chat:typing") { value -> handle { handleTyping(value, record) } }
        socket.on("chat:reactions") { value -> handle { applyReactions(value) } }
        socket.on("chat:file_deleted") { value -> handle { removeFile(value) } }
        // Room state from a voice session other than the current lease is ignored, so a late push
        // from a previous room cannot overwrite the new one.
        socket.on("room:state") { value ->
            handle {
                if (leaseId == null || mutable.value.current == null || value.optString("roomSessionId") != leaseId) return@handle
                updateRoom(value, record)
            }
        }
        listOf("media:state", "deafen:state").forEach { event ->
            socket.on(event) { value ->
                handle {
                    if (leaseId != value.optString("voiceSessionId")) return@handle
                    updateParticipants(value, event)
                }
            }
        }
        listOf("voice:force_mute", "voice:force_unmute").forEach { event ->
            socket.on(event) { value -> handle { updateModeratorMute(value, event, record) } }
        }
        // The current room and media grant are cleared, but chat is left as it is. The join
        // counter bump drops pending join, send and moderation results.
        listOf("voice:kicked", "voice:session_replaced").forEach { event ->
            socket.on(event) { value ->
                handle {
                    if (leaseId != value.optString("voiceSessionId")) return@handle
                    leaseId = null; mutableMedia.value = null; joinGeneration++
                    mutable.update { data -> data.copy(current = null) }
                }
            }
        }
        // Another socket took this device's voice lease: the room is left here.
        socket.on("voice:socket_replaced") { value -> handle { VoiceLeave(value, this, socket)() } }
        listOf("room:user_joined", "room:user_left").forEach { event ->
            socket.on(event) { value -> handle { PresenceUpdate(this, value, event)() } }
        }
        // All handlers are registered before connecting, so early pushes already find one.
        socket.connect()
        // Heartbeats run only in full app mode. Both loops end once `generation` moves past this
        // socket's value.
        if (mode != AccountRealtimeMode.NOTIFICATIONS) {
        // A failed heartbeat is ignored; the next tick tries again.
        heartbeat = scope.launch { while (generation == sessionGeneration) { delay(15_000); val id = leaseId; if (id != null && socket.socket.connected()) try { val result = socket.ack("voice:heartbeat", JSONObject().put("voiceSessionId", id)); if (generation == sessionGeneration && leaseId == id && !result.optBoolean("ok") && result.optString("code") == "VOICE_SESSION_REPLACED") { leaseId = null; mutableMedia.value = null; chat.leave(); sends.clear(); resetChatActions(); roomPassword = ""; joinGeneration++; mutable.value = mutable.value.copy(current = null, joining = false, error = "This room session ended on another device.", permissions = RoomPermissions()) } } catch (e: CancellationException) { throw e } catch (e: Exception) { } } }
        // Keeps presence alive every 15 s, then re-runs the watch sync so watches the server
        // dropped are sent again.
        presenceHeartbeat = scope.launch {
            while (generation == sessionGeneration) {
                delay(15_000)
                if (socket.socket.connected() && mutable.value.connected) {
                    try { socket.ack("presence:heartbeat") } catch (e: CancellationException) { throw e } catch (e: Exception) { }
                    if (generation == sessionGeneration) scheduleWatches()
                }
            }
        }
        }
    }

    // Sets or clears the users watched under `key`, only for the current session token. Invalid
    // input throws IllegalArgumentException: a key outside 1..128 characters, more than 8 ids, or
    // an invalid id. An empty set removes the key.
    fun watchPresence(
        key: String,
        token: String,
        ids: Set<String>,
    ) {
        if (session?.token != token) return
        require(key.length in 1..128 && ids.size <= 8 && ids.all(PostFields::validId))
        if (ids.isEmpty()) {
            presenceScopes.remove(key)
        } else {
            presenceScopes[key] = ids.toSet()
        }
        // If the union would exceed 32 users, the key is removed entirely, along with any set it
        // held before, and no sync runs. Example: scopes covering 30 users plus a new key adding 3
        // more gives 33, so the new key is dropped.
        if (presenceScopes.values.flatten().toSet().size > 32) {
            presenceScopes.remove(key)
            return
        }
        scheduleWatches()
    }

    // Coalesces sync requests. While a job runs, a call only marks the state dirty, and the loop
    // makes one more pass. Example: three calls during one pass cause exactly one extra pass. The
    // loop stops once the account generation changes.
    internal fun scheduleWatches() {
        watchDirty = true
        if (watchJob?.isActive == true) return
        val expected = generation
        watchJob =
            scope.launch {
                do {
                    // The flag is cleared before the pass, so changes made during the pass trigger
                    // another one.
                    watchDirty = false
                    try {
                        syncPresenceWatches()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // A failed sync is dropped; the loop only runs again when more changes are pending.
                    }
                } while (watchDirty && generation == expected)
            }
    }

    // Brings server watches in line with the union of `presenceScopes`. It first unwatches
    // attempted users who are no longer wanted, then watches wanted users not yet confirmed. An
    // ack that throws ends the pass; `scheduleWatches` catches it.
    private suspend fun syncPresenceWatches() {
        presenceLock.withLock {
            val currentSession = session ?: return
            val currentBridge = bridge ?: return
            val currentGeneration = generation
            if (!mutable.value.connected) return
            val desired = presenceScopes.values.flatten().toSet()

            attemptedWatches.toSet().forEach { userId ->
                if (userId in desired) return@forEach
                val response = currentBridge.ack("presence:unwatch", JSONObject().put("userId", userId))
                // Abandon the pass if the connection changed while waiting for the reply.
                if (generation != currentGeneration || bridge !== currentBridge) return
                // An unwatch that is refused stays in `attemptedWatches` and is retried on the
                // next pass.
                if (response.optBoolean("ok")) {
                    attemptedWatches.remove(userId)
                    confirmedWatches.remove(userId)
                }
            }

            desired.forEach { userId ->
                if (userId in confirmedWatches) return@forEach
                // Recorded before the ack, so a watch whose reply never arrives can still be
                // unwatched later.
                attemptedWatches.add(userId)
                val response = currentBridge.ack("presence:watch", JSONObject().put("userId", userId))
                if (generation != currentGeneration || bridge !== currentBridge) return
                if (response.optBoolean("ok")) {
                    confirmedWatches.add(userId)
                    // Scopes may have changed during the ack, so the snapshot is emitted only for
                    // users still wanted.
                    if (presenceScopes.values.any { value -> value.contains(userId) }) {
                        response.optJSONObject("presence")?.let { presence ->
                            mutableEvents.emit(AccountEvent.watchSnapshot(currentSession, presence))
                        }
                    }
                }
            }
        }
    }

    // Fetches a full presence snapshot, then re-sends a watch for every wanted user, confirmed or
    // not. `join` starts it after entering a room. Every step stops once the generation or bridge
    // changes.
    suspend fun refreshPresence() = presenceLock.withLock {
        val saved = session ?: return@withLock
        val active = bridge ?: return@withLock
        val sourceGeneration = generation
        if (!mutable.value.connected) return@withLock
        val snapshot = active.ack("presence:snapshot")
        // Stop if the connection was replaced while waiting for the reply.
        if (generation != sourceGeneration || bridge !== active) return@withLock
        if (snapshot.optBoolean("ok")) {
            // The snapshot is sent as an account event with the session's user id and token.
            mutableEvents.emit(AccountEvent(saved.userId, saved.token, "presence:snapshot", snapshot))
        }
        presenceScopes.values.flatten().toSet().forEach { target ->
            attemptedWatches.add(target)
            val response = active.ack("presence:watch", JSONObject().put("userId", target))
            if (generation != sourceGeneration || bridge !== active) return@withLock
            if (response.optBoolean("ok")) {
                confirmedWatches.add(target)
                // Only report the presence if some scope still watches this user.
                if (presenceScopes.values.any { target in it }) {
                    response.optJSONObject("presence")?.let { presence ->
                        mutableEvents.emit(AccountEvent.watchSnapshot(saved, presence))
                    }
                }
            }
        }
    }

    // Reloads the lobby, then pages through the user's private rooms, and publishes both through
    // `publishDirectory`. A newer refresh or an account change silences an older one. A lobby
    // failure sets `error` and skips the private rooms; a private-room failure sets only
    // `privateError`.
    suspend fun refresh() {
        val token = session?.token ?: return
        val startedGeneration = generation
        val refreshId = ++refreshGeneration
        // Identity updates recorded after this sequence are applied on top of the fetched rows, so
        // a rename that arrives during the request is not undone.
        val identityBoundary = identities.sequence
        try {
            val lobby = api.request("GET", "/api/lobby", token)
            if (generation != startedGeneration || refreshId != refreshGeneration) return
            // A 401 on the lobby revokes the token instead of showing an error.
            if (lobby.status == 401) {
                revoke(token)
                return
            }
            applyLobby(lobby.requireSuccess(), identityBoundary)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (generation == startedGeneration && refreshId == refreshGeneration) {
                mutable.value = mutable.value.copy(
                    error = error.message?.take(300) ?: "Rooms could not be loaded.",
                )
            }
            return
        }

        val rooms = mutableListOf<RoomSummary>()
        val seenTokens = mutableSetOf<String>()
        var cursor: String? = null
        try {
            // At most 5 pages of at most 100 rows each, so no more than 500 private rooms.
            repeat(5) {
                val suffix = cursor?.let { "&cursor=${URLEncoder.encode(it, "UTF-8")}" }.orEmpty()
                val response = api.request("GET", "/api/rooms/mine?limit=100$suffix", token)
                if (generation != startedGeneration || refreshId != refreshGeneration) return
                if (response.status == 404) {
                    // A missing endpoint means there are no private rooms.
                    privateRooms = emptyList()
                    publishDirectory()
                    return
                }
                val body = response.requireSuccess()
                val pageRooms = body.optJSONArray("rooms")
                for (i in 0 until minOf(pageRooms?.length() ?: 0, 100)) {
                    rooms += withIdentities(RoomSummary.parse(pageRooms!!.getJSONObject(i)), identityBoundary)
                }
                // The next cursor must be a string, a valid id and not seen before. A repeated
                // cursor ends paging instead of looping.
                val next = (body.opt("nextCursor") as? String)?.takeIf {
                    PostFields.validId(it) && seenTokens.add(it)
                }
                if (next == null) {
                    // Publish the completed set once.
                    privateRooms = rooms.distinctBy(RoomSummary::id)
                    publishDirectory()
                    mutable.value = mutable.value.copy(privateError = null)
                    return
                }
                cursor = next
            }
            // Paging stops after five pages.
            privateRooms = rooms.distinctBy(RoomSummary::id)
            publishDirectory()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (generation == startedGeneration && refreshId == refreshGeneration) {
                mutable.value = mutable.value.copy(
                    privateError = "Your private rooms could not be refreshed. Try again.",
                )
            }
        }
    }

    // Applies a profile change to the participants of every listed room and of the current room.
    // It is ignored without a session, or when `identities.put` returns false.
    fun applyIdentity(identity: ProfileIdentity) {
        val currentSession: SessionRecord? = session
        if (currentSession == null || !identities.put(identity)) {
            return
        }

        val value: RoomSnapshot = mutable.value
        val updatedRooms = value.rooms.map { applyIdentityUpdate(identity, it) }
        val updatedCurrent = value.current?.let { applyIdentityUpdate(identity, it) }
        mutable.value =
            value.copy(rooms = updatedRooms, current = updatedCurrent)
    }

    private fun applyIdentityUpdate(
        identity: ProfileIdentity,
        summary: RoomSummary,
    ): RoomSummary =
        summary.copy(
            participants =
                summary.participants.map { person ->
                    identity.update(person)
                },
        )

    // The `generation` parameter is an identity sequence passed to `identities.after`, not the
    // account generation. `refresh` passes the sequence it read at the start; other callers use 0.
    internal fun withIdentities(
        room: RoomSummary,
        generation: Long = 0,
    ): RoomSummary =
        room.copy(
            participants =
                room.participants.map { person ->
                    identities.after(person.id, generation)?.update(person) ?: person
                },
        )

    // A payload without a "rooms" array leaves the lobby unchanged. Otherwise at most
    // `LOBBY_ROOM_LIMIT` rows replace it.
    internal fun applyLobby(
        value: JSONObject,
        generation: Long = 0,
    ) {
        val rows: JSONArray = value.optJSONArray("rooms") ?: return
        val max: Int = rows.length().coerceAtMost(LOBBY_ROOM_LIMIT)
        lobbyRooms =
            (0 until max).map { index ->
                withIdentities(RoomSummary.parse(rows.getJSONObject(index)), generation)
            }
        publishDirectory()
    }

    // Validates the name and password, creates the room, refreshes the directory and joins the new
    // room. It returns a scope only when the join ended in that room with a media grant for the
    // current lease. Validation errors, server failures and a changed context all return null.
    internal suspend fun create(
        name: String,
        password: String,
    ): RoomActionScope? {
        val currentSession: SessionRecord =
            session ?: return null
        val startedGeneration: Long = generation
        val startedJoinGeneration: Long = joinGeneration
        val startedUser: String = currentSession.token
        val startedRoomId = mutable.value.current?.id
        val startedVoiceSessionId = mutableMedia.value?.voiceSessionId
        val operationScope =
            RoomActionScope(
                token = startedUser,
                roomId = startedRoomId,
                voiceSessionId = startedVoiceSessionId,
            )
        val error: String? =
            RoomFormRules.nameError(name)
                ?: RoomFormRules.passwordError(password)
        if (error != null) {
            mutable.value =
                mutable.value.copy(error = error)
            return null
        }
        try {
            val body: JSONObject =
                JSONObject()
                    .put("name", name.trim())
                    .put("password", password)
            val created: JSONObject =
                api
                    .request("POST", "/api/rooms", token = currentSession.token, body = body)
                    .requireSuccess()
            // An account change during the request abandons the join; the room still exists on the
            // server.
            if (generation != startedGeneration) {
                return null
            }
            refresh()
            if (generation != startedGeneration) {
                return null
            }
            // Only join the new room if nothing else changed the session, room or voice context meanwhile.
            val canJoin: Boolean =
                startedJoinGeneration == joinGeneration &&
                                operationScope.matches(
                                    token = session?.token,
                                    roomId = mutable.value.current?.id,
                                    voiceSessionId = mutableMedia.value?.voiceSessionId,
                                )
            if (!canJoin) {
                mutable.value =
                    mutable.value.copy(
                        error = "The room was created. Your current room was not changed.",
                    )
                return null
            }
            val createdId: String = created.optString("roomId")
            // The created room is taken from the refreshed directory. If it is not listed, null is
            // returned without an error.
            val summary: RoomSummary =
                mutable.value.rooms.firstOrNull { room -> room.id == createdId } ?: return null
            // The new room is joined with the password it was created with.
            join(summary, password, reconnecting = false)
            val media: RoomMediaGrant? = mutableMedia.value
            val completedCurrentContext: Boolean =
                generation == startedGeneration &&
                                session?.token == currentSession.token &&
                                mutable.value.current?.id == summary.id &&
                                !mutable.value.joining
            return if (completedCurrentContext && media != null && media.roomId == summary.id && media.voiceSessionId == leaseId) {
                RoomActionScope(
                    token = currentSession.token,
                    roomId = summary.id,
                    voiceSessionId = media.voiceSessionId,
                )
            } else {
                null
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (generation == startedGeneration) {
                mutable.value =
                    mutable.value.copy(error = error.message?.take(300) ?: "The room was not created.")
            }
            return null
        }
    }

    // The current room stays listed only while its media grant still belongs to this voice lease.
    private fun publishDirectory() {
        val currentVisible = mutable.value.current?.takeIf { it.id == mutableMedia.value?.roomId && mutableMedia.value?.voiceSessionId == leaseId }
        val visible = (lobbyRooms + privateRooms + listOfNotNull(currentVisible)).distinctBy { it.id }
        mutable.value = mutable.value.copy(
            rooms = visible,
            current = mutable.value.current?.let { current ->
                lobbyRooms.find { it.id == current.id }?.copy(moderatorMuted = current.moderatorMuted) ?: current
            },
        )
    }

    // Only for the signed-in user `expectedOwner`. With `syncSaved`, it asks for the opposite of
    // the current saved flag and leaves the state unchanged until `applySavedRooms` arrives.
    // Without it, the library is toggled, persisted and published at once.
    fun toggleSaved(id: String, expectedOwner: String) {
        val record = session?.takeIf { it.userId == expectedOwner } ?: return
        if (!PostFields.validId(id)) return
        syncSaved?.let { save ->
            save(record, id, id !in mutable.value.library.saved)
        } ?: run {
            val update = mutable.value.library.toggle(id)
            saveLibrary(record.userId, update)
            mutable.value = mutable.value.copy(library = update)
        }
    }

    // Replaces the whole saved set and persists it, but only if `record` is still the signed-in
    // token and user.
    fun applySavedRooms(record: SessionRecord, saved: Set<String>) {
        if (session?.token != record.token || session?.userId != record.userId) return
        val update = mutable.value.library.copy(saved = saved)
        saveLibrary(record.userId, update)
        mutable.value = mutable.value.copy(library = update)
    }

    fun savedRoomsError(record: SessionRecord, message: String?) {
        if (session?.token == record.token && session?.userId == record.userId && message != null) {
            mutable.value = mutable.value.copy(error = message)
        }
    }

    // A null token or a token of another session is ignored.
    fun savedRoomsStatus(token: String?, ready: Boolean, busy: Boolean) {
        if (token == null || session?.token != token) return
        mutable.value = mutable.value.copy(
            savedSyncReady = ready,
            savedSyncBusy = busy,
        )
    }

    // Normalises the code first, so input accepted by `RoomCode.valid` is what gets sent to the
    // server.
    suspend fun joinCode(code: String, password: String = ""): Boolean {
        val normalized = RoomCode.normalize(code)
        if (!RoomCode.valid(normalized)) {
            mutable.value = mutable.value.copy(error = "Enter a valid 5-character room code.")
            return false
        }
        return join(null, password, false, normalized, inviteMessageId = null)
    }

    /**
     * Joins [room], or the room behind [code], and connects its chat and voice session.
     * Returns whether this attempt is still the active one when it finishes.
     */
    suspend fun join(room: RoomSummary?, password: String, reconnecting: Boolean, code: String? = null, inviteMessageId: String? = null): Boolean {
        // Only full app mode joins rooms; notification-only and paused accounts return false.
        if (realtimeMode != AccountRealtimeMode.APP) {
            return false
        }
        // A password over 128 characters, or neither a room nor a code, fails without changing
        // state.
        if (password.length > 128 || (room == null && code == null)) return false
        // Only one join runs at a time; reconnects bypass this check.
        if (!reconnecting && mutable.value.joining) return false
        // When `code` is null, the check above guarantees `room` is set.
        val path = if (code != null) "/api/rooms/join-by-code" else "/api/rooms/" + room!!.id + "/join"
        val owner = mutable.value.current
        // Join response already fetched while checking access from the current room.
        var prefetched: JSONObject? = null
        // While already in a room, the server is asked first. The current room is left only once
        // access is granted, so a refused join keeps the existing connection.
        if (!reconnecting && owner != null) {
            // Selecting the room already joined succeeds at once.
            if (owner.id == room?.id && !mutable.value.joining) return true
            val currentSession = session ?: return false
            val sessionGeneration = generation
            val pendingGeneration = joinGeneration
            // A newer access check makes this one lose ownership in `joinOwned`.
            val attempt = ++accessGeneration
            val actionScope = RoomActionScope(currentSession.token, owner.id, leaseId)
            if (!mutable.value.connected) {
                mutable.value = mutable.value.copy(
                    error = "Wait for the connection, then try again."
                )
                return false
            }
            mutable.value = mutable.value.copy(joining = true, error = null)
            try {
                val joinResult = api.request("POST", path, currentSession.token, joinBody(password, code, inviteMessageId))
                val voiceSessionId = joinResult.body.optJSONObject("voiceSession")?.optString("id")?.takeIf(PostFields::validId)
                if (!joinOwned(sessionGeneration, pendingGeneration, attempt, actionScope)) {
                    // Release a new voice lease that this attempt no longer owns.
                    if (joinResult.status in 200..299 && voiceSessionId != null && voiceSessionId != actionScope.voiceSessionId) {
                        pendingReleases[voiceSessionId] = currentSession
                        flushReleases()
                    }
                    return false
                }
                if (joinResult.status in 200..299) {
                    val response = joinResult.requireSuccess()
                    // The server placed the user back in the current room on the same lease, so
                    // nothing needs to change.
                    if (response.optString("roomId") == owner.id && voiceSessionId == leaseId) {
                        mutable.value = mutable.value.copy(joining = false, error = null)
                        roomPassword = password
                        return true
                    }
                    // The granted response is reused after leaving, so the server is not asked a
                    // second time.
                    prefetched = response
                } else if (!RoomAccessCheck.ownsConflict(joinResult.status, joinResult.body, actionScope)) {
                    joinResult.requireSuccess()
                }
            } catch (cancelled: CancellationException) {
                if (joinOwned(sessionGeneration, pendingGeneration, attempt, actionScope)) {
                    mutable.value = mutable.value.copy(
                        joining = false
                    )
                }
                throw cancelled
            } catch (failure: Exception) {
                if (joinOwned(sessionGeneration, pendingGeneration, attempt, actionScope)) {
                    mutable.value = mutable.value.copy(
                        joining = false,
                        error = failure.message?.take(300) ?: "Room access could not be checked. Your current connection was kept."
                    )
                }
                return false
            }
            // Leaving raises `joinGeneration`, and `transition` then claims the next value for
            // this switch.
            leave()
            val transition = joinGeneration + 1
            joinGeneration = transition
            try {
                // Waits up to 15 s until the snapshot shows no current room or the account has
                // changed.
                withTimeout(15_000) { state.first { snapshot -> generation != sessionGeneration || snapshot.current == null } }
            } catch (timeout: TimeoutCancellationException) {
                if (generation == sessionGeneration && transition == joinGeneration) {
                    mutable.value = mutable.value.copy(
                        error = "The connection could not be restored. Try joining again."
                    )
                }
                return false
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                if (generation == sessionGeneration && transition == joinGeneration) {
                    mutable.value = mutable.value.copy(
                        error = "The connection could not be restored. Try joining again."
                    )
                }
                return false
            }
            if (generation != sessionGeneration || transition != joinGeneration) return false
        }
        val currentSession = session ?: return false
        val socketBridge = bridge ?: return false
        val sessionGeneration = generation
        // This join's own counter value. Any later join, leave or kick makes it stale.
        val pendingGeneration = joinGeneration + 1
        joinGeneration = pendingGeneration
        if (!mutable.value.connected) {
            mutable.value = mutable.value.copy(
                error = "Wait for the connection, then try again."
            )
            return false
        }
        // For a new join, the previous lease is queued for release and the room is left on the
        // socket. Chat switches to the target room before the server answers.
        if (!reconnecting) {
            leaseId?.let { previousLease ->
                pendingReleases[previousLease] = currentSession
                leaseId = null
                socketBridge.emit("room:leave")
            }
            resetChatActions()
            chat.enter(room?.id ?: "")
        }
        // Messages are kept only on reconnect. Permissions and reactions are reset until the room
        // ack arrives.
        mutable.value = mutable.value.copy(
            joining = true,
            current = room,
            messages = if (reconnecting) mutable.value.messages else emptyList(),
            error = null,
            permissions = RoomPermissions(),
            reactionsAvailable = false
        )
        roomPassword = password
        try {
            // Queued releases are posted before the join request. A release that fails aborts the
            // join through the catch below.
            flushReleases()
            if (generation != sessionGeneration || pendingGeneration != joinGeneration) return false
            val response = prefetched ?: api.request("POST", path, currentSession.token, joinBody(password, code, inviteMessageId)).requireSuccess()
            // Missing "voiceSession" or "id" throws a JSONException, which the catch turns into a
            // failed join.
            val voiceSessionId = response.getJSONObject("voiceSession").getString("id")
            // If the join went stale while the request was pending, the freshly granted lease is
            // released instead of used.
            if (generation != sessionGeneration || pendingGeneration != joinGeneration) {
                pendingReleases[voiceSessionId] = currentSession
                flushReleases()
                return false
            }
            val previousVoiceSession = leaseId
            leaseId = voiceSessionId
            val joined = RoomSummary.parse(response.getJSONObject("room"))
            // Chat is reset when the joined room differs from the entered one, or when a reconnect
            // received a new voice session.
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
            // The socket join uses the one-time room join token from the HTTP response, together
            // with the session token.
            val joinAck = JSONObject().put("roomId", joined.id).put("sessionToken", currentSession.token).put("roomJoinToken", response.getString("roomJoinToken")).put("roomConversationProtocol", 1)
                .let { payload -> socketBridge.ack("room:join", payload) }
            if (generation != sessionGeneration || pendingGeneration != joinGeneration) return false
            // On success the visit is stored with the current wall-clock time. The room,
            // permissions and reaction flag come from the ack, and the media grant is published
            // for this lease.
            if (joinAck.optBoolean("ok")) {
                val current = withIdentities(RoomSummary.parse(joinAck.getJSONObject("room")))
                val library = mutable.value.library.visited(current.id, System.currentTimeMillis())
                saveLibrary(currentSession.userId, library)
                mutable.value = mutable.value.copy(
                    joining = false,
                    current = current,
                    error = null,
                    library = library,
                    permissions = RoomPermissions.parse(joinAck.optJSONObject("roomPermissions")),
                    reactionsAvailable = joinAck.optBoolean("roomChatReactions")
                )
                mutableMedia.value = RoomMediaGrant(
                    userId = currentSession.userId,
                    roomId = current.id,
                    name = current.name,
                    voiceSessionId = voiceSessionId,
                    token = response.getString("livekitToken"),
                    endpoint = endpoint,
                    sessionToken = currentSession.token
                )
                publishDirectory()
                // Presence is refreshed in the background, so `join` does not wait for it.
                scope.launch {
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
                // `error` throws IllegalStateException with the server's message or "Room entry
                // failed", which the catch below handles.
                error(joinAck.optString("error", "Room entry failed"))
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            // Cleanup runs only if this join is still current. It releases the lease, leaves the
            // socket room and clears chat, the media grant and the current room.
            if (generation == sessionGeneration && pendingGeneration == joinGeneration) {
                leaseId?.let { previousLease -> pendingReleases[previousLease] = currentSession }
                leaseId = null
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
                    error = failure.message?.take(300) ?: "Room entry failed."
                )
            }
            return false
        }
        // A failed history request keeps the join and only shows a hint.
        try {
            socketBridge.ack("chat:history:request", JSONObject())
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            if (generation == sessionGeneration && pendingGeneration == joinGeneration) {
                mutable.value = mutable.value.copy(
                    error = "Room joined. Chat history could not be refreshed. Reconnect to try again."
                )
            }
        }
        // True only if no account change, leave or later join happened during the whole join.
        return generation == sessionGeneration && pendingGeneration == joinGeneration
    }

    // Every join sends protocol 1; the password, code and invite id are added only when present.
    private fun joinBody(password: String, code: String?, inviteMessageId: String?): JSONObject =
        JSONObject().put("roomConversationProtocol", 1).apply {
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

    // Leaves the current room locally and on the socket, and queues the lease for release under
    // the current session. Typing is stopped first because `setTyping` needs the conversation,
    // which `chat.leave` clears. The release flush runs in the background and its errors are
    // dropped.
    fun leave() {
        val session = session
        val leaseId = leaseId
        if (leaseId != null && session != null) {
            pendingReleases[leaseId] = session
        }
        this.leaseId = null
        setTyping(false)
        // Both counters move, so pending joins, access checks, sends and moderation results from
        // the left room are dropped.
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
            joining = false,
            error = null,
            permissions = RoomPermissions(),
            typing = emptyList()
        )
        mutableMedia.value = null
        publishDirectory()
        scope.launch {
            runCatching { flushReleases() }
        }
    }

    // Posts a release for each queued voice session. It loops over a copy, so entries can be added
    // meanwhile. A status of 200, 401, 403 or 409 ends the entry. Any other status throws from
    // `requireSuccess`, which stops the loop and keeps the rest for the next flush.
    internal suspend fun flushReleases() {
        for ((voiceSessionId, record) in pendingReleases.toMap()) {
            val result = api.request(
                "POST",
                "/api/voice/release",
                record.token,
                JSONObject().put("voiceSessionId", voiceSessionId)
            )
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

    // Leaves the room and waits for the releases, for the account holding `expectedToken`. It
    // returns true only if that account is still signed in with no room and no lease.
    suspend fun leaveForCall(expectedToken: String): Boolean {
        if (session?.token != expectedToken) return false
        leave()
        flushReleases()
        return session?.token == expectedToken && mutable.value.current == null && leaseId == null
    }

    // Sends one of the two allowed call events over the current socket. `require` throws
    // IllegalArgumentException for other events; `check` throws IllegalStateException when the
    // token, connection, generation or bridge differ before or after the ack.
    suspend fun directCallAck(event: String, expectedToken: String, payload: JSONObject): JSONObject {
        require(event in setOf("call:heartbeat", "call:media_ready"))
        val generation = generation
        val bridge = bridge ?: error("Realtime unavailable")
        check(session?.token == expectedToken && mutable.value.connected)
        val response = bridge.ack(event, payload)
        check(session?.token == expectedToken && this.generation == generation && this.bridge === bridge)
        return response
    }

    // Sends an activity, music or game command bound to `boundary`. The scope must match the
    // token, room and lease before and after the ack, with a connected, non-joining state;
    // otherwise `check` throws.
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
        // Copies the payload through its string form, so putting the room id does not change the
        // caller's object.
        val body = JSONObject(payload.toString())
        // Game events carry no room id.
        if (!event.startsWith("room:game_")) {
            body.put("roomId", boundary.roomId)
        }
        val response = bridge.ack(event, body)
        check(
            this.generation == generation &&
                this.joinGeneration == joinGeneration &&
                this.bridge === bridge &&
                boundary.matches(session?.token, mutable.value.current?.id, leaseId)
        )
        return response
    }

    // Sends one chat message and returns whether the server confirmed it. Blank text, over 2000
    // characters, a send already in flight, a disconnected socket or a join in progress all return
    // false. A reply must target a message that is currently loaded.
    suspend fun send(text: String, replyId: String? = null): Boolean {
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
        // Registers the attempt in the send ledger and gets the client message id sent with the
        // message.
        val attempt = sends.attempt(currentRoom.id, conversationState.epoch, chat.membership, text, replyId.orEmpty())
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
                // A refusal that carries the server's conversation replaces the local one, with an
                // empty message list.
                response.optJSONObject("conversation")?.let {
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
                // Typing is turned off after a confirmed send, so the typing indicator ends with
                // the message.
                sends.acknowledged(attempt.id)
                setTyping(false)
                true
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (generation == observedGeneration && observedJoinGeneration == joinGeneration && chat.conversation?.epoch == conversationState.epoch) {
                mutable.value = mutable.value.copy(error = "Message not confirmed. Your draft has been kept.")
            }
            false
        } finally {
            // Only the send that still owns `activeSend` clears the sending flag. If
            // `resetChatActions` cleared it first, the next `publishChat` sets sending from
            // `activeSend`.
            if (activeSend == activeSendKey) {
                activeSend = null
                mutable.value = mutable.value.copy(sending = false)
            }
        }
    }

    // Reads at most 1,000 messages and skips those that do not parse. Typing and send state reset
    // only when the conversation epoch changes.
    internal fun applyHistory(value: JSONObject) {
        val conversationJson = value.optJSONObject("conversation") ?: return
        val messages = value.optJSONArray("messages")?.let { array -> (0 until array.length().coerceAtMost(1_000)).mapNotNull { ChatMessage.parse(array.getJSONObject(it)) } }.orEmpty()
        val previousEpoch = chat.conversation?.epoch
        if (chat.snapshot(value.optString("roomId"), Conversation.parse(conversationJson), messages)) {
            if (previousEpoch != chat.conversation?.epoch) resetChatActions()
            publishChat()
        }
    }

    internal fun publishChat() {
        // Typing names are computed against the monotonic clock at publish time.
        mutable.value = mutable.value.copy(messages = chat.messages(), epoch = chat.conversation?.epoch, typing = typing.names(monotonic()), sending = activeSend != null)
    }

    // Milliseconds from `System.nanoTime`, so wall-clock changes do not affect typing throttles or
    // expiry.
    internal fun monotonic(): Long = System.nanoTime() / 1_000_000

    internal fun publishTyping() {
        mutable.value = mutable.value.copy(typing = typing.names(monotonic()))
    }

    // Stops the typing timer and the typing list, and forgets the in-flight send, so a new
    // conversation starts without stale typing or send state.
    internal fun resetChatActions() {
        typingJob?.cancel()
        typingJob = null
        typing.clear()
        typingActive = false
        lastTypingAt = Long.MIN_VALUE
        activeSend = null
    }

    // Example: enabling at t=0 ms sends typing; enabling again at 1000 is ignored; at 2600 it is
    // sent again; disabling then sends one "stopped", and a second disable sends nothing.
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

    // Applies a moderation action to a participant of the current room. It runs only when the
    // scope matches the session, room and lease, and the local permissions list the action for
    // this user and target. A confirmed reply may replace the room and permissions.
    internal suspend fun moderate(scope: RoomActionScope, target: String, action: String): Boolean {
        val state = session ?: return false
        val room = mutable.value.current ?: return false
        val participant = room.participants.firstOrNull { it.id == target } ?: return false
        if (!scope.matches(state.token, room.id, leaseId)) return false
        if (action !in mutable.value.permissions.actions(state.userId, participant, room)) return false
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
            if (sessionGeneration != generation || roomGeneration != joinGeneration) return false
            mutable.value = mutable.value.copy(error = "That moderation action was not confirmed. Check the room before retrying.")
            false
        }
    }

    // Sends a room invite as a direct message to `peer`. It is refused for an invalid id, for the
    // user themself, or for a stale scope.
    internal suspend fun invite(
        scope: RoomActionScope,
        peer: String,
    ): Boolean {
        val state = session ?: return false
        val room = mutable.value.current ?: return false
        if (!PostFields.validId(peer) || peer == state.userId || !scope.matches(state.token, room.id, leaseId)) return false

        val sessionGeneration = generation
        val roomGeneration = joinGeneration
        // The key includes the join counter, so each new join uses fresh client ids.
        val key = "$roomGeneration:$peer"
        val now = monotonic()
        // Reuse the client id of a recent attempt so a retry is not sent as a second message.
        val reserved =
            inviteIds[key]?.takeIf { (_, reservedAt) ->
                now - reservedAt < 300_000L
            }
                ?: (UUID.randomUUID().toString() to now).also { inviteIds[key] = it }
        val clientId = reserved.first
        // At most 200 reservations are kept; the oldest are dropped first.
        while (inviteIds.size > 200) inviteIds.remove(inviteIds.keys.first())

        return try {
            val payload =
                api
                    .request(
                        "POST",
                        "/api/dm/$peer/message",
                        state.token,
                        JSONObject()
                            .put(
                                "text",
                                "Join me in ${room.name.replace('\n', ' ').replace('\r', ' ')}\nhttps://rooms.example/room/${room.id}",
                            )
                            .put("clientId", clientId),
                    ).requireSuccess()
            if (sessionGeneration != generation || roomGeneration != joinGeneration || !scope.matches(session?.token, mutable.value.current?.id, leaseId)) return false
            val message = DirectMessage.parse(payload.getJSONObject("message"))
            // A reply whose sender or recipient does not match throws IllegalStateException and is
            // reported as an error below.
            check(
                message.from == state.userId &&
                    message.to == peer,
            )
            // After a confirmed invite the reservation is dropped, so the next invite to this peer
            // creates a new message.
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

    // Fetches an invite's status for the account holding `expectedToken`. It returns null for an
    // invalid id, a different token, or an account change during the request. A failed request
    // throws from `requireSuccess`.
    suspend fun inviteStatus(
        messageId: String,
        expectedToken: String,
    ): JSONObject? {
        if (!PostFields.validId(messageId) || session?.token != expectedToken) return null
        val sessionGeneration = generation
        val data =
            api.request("GET", "/api/room-invites/$messageId", expectedToken).requireSuccess()
        return data.takeIf { sessionGeneration == generation && session?.token == expectedToken }
    }

    // Deletes the attachment of the user's own message in the given epoch. The message must be
    // loaded and still have its attachment, and the scope must match.
    internal suspend fun deleteFile(scope: RoomActionScope, messageId: String, epoch: String): Boolean {
        val session = session ?: return false
        val room = mutable.value.current ?: return false
        val message = chat.messages().firstOrNull {
            it.id == messageId && it.epoch == epoch && it.userId == session.userId
        } ?: return false
        val fileId = message.fileId ?: return false
        val fileAvailable = message.attachment != null
        if (!fileAvailable || !scope.matches(session.token, room.id, leaseId)) return false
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
            if (requestGeneration == generation && requestJoin == joinGeneration) {
                mutable.value = mutable.value.copy(error = "Attachment deletion was not confirmed. Try again.")
            }
            false
        }
    }

    // The revision is passed to `chat.reactions`; the chat is republished only when it reports a
    // change.
    private fun applyReactions(value: JSONObject) {
        val changed = chat.reactions(
            value.optString("roomId"),
            value.optString("conversationEpoch"),
            value.optString("messageId"),
            RoomReaction.parse(value),
            value.optLong("revision")
        )
        if (changed) publishChat()
    }

    // Toggles the user's reaction with `emoji` on a loaded message of the given epoch. It needs
    // reactions enabled for the room and a connected socket, and the emoji must be one of
    // `RoomReaction.choices`.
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
                // The ack is applied like a pushed reaction update, so local counts come from the
                // server.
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

    // Both states are sent without an ack, and nothing is sent when there is no bridge.
    fun publishMediaState(muted: Boolean, deafened: Boolean, camera: Boolean = false) {
        bridge?.emit("media:state", JSONObject().put("isMuted", muted).put("hasVideo", camera))
        bridge?.emit("deafen:state", JSONObject().put("isDeafened", deafened))
    }

    fun acknowledgeDirectMessage(id: String) {
        // Delivery is acknowledged only in app mode, and only for ids of 1 to 128 letters, digits,
        // "_" or "-".
        if (realtimeMode != AccountRealtimeMode.APP || !id.matches(Regex("[A-Za-z0-9_-]{1,128}"))) return
        bridge?.emit("dm:delivered", JSONObject().put("messageId", id))
    }

    // Stopping is sent without waiting. Starting waits for the ack and throws
    // IllegalStateException unless it is ok.
    suspend fun publishScreenSharing(enabled: Boolean) {
        val bridge = bridge ?: return
        if (!enabled) {
            bridge.emit("screen:stop")
            return
        }
        val acknowledgement = bridge.ack("screen:start")
        if (!acknowledgement.optBoolean("ok")) throw IllegalStateException("Check failed.")
    }

    companion object {
        /**
         * The most lobby rows `applyLobby` reads from one payload.
         */
        private const val LOBBY_ROOM_LIMIT: Int = 500
    }
}
