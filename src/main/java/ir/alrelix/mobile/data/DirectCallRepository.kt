/*
 * Tracks the signed-in account's single direct call and the media grant that lets the client join
 * that call's voice room, and exposes both as state flows. Server snapshots come in through apply
 * (realtime events), refresh (a GET of the active call) and the start, accept, resume and finish
 * requests. Each snapshot is merged into the DirectCallBook, and publish() then recomputes the
 * snapshot and decides which grant to expose. A grant is exposed only after a heartbeat has
 * acknowledged it, and a background heartbeat every five seconds keeps that lease alive. The
 * generation and grantEpoch counters let suspended work discard its result if the account or grant
 * changed while it waited, and runOperation lets only one user operation run at a time.
 */
package ir.alrelix.mobile.data

import ir.alrelix.mobile.model.DirectCall
import ir.alrelix.mobile.model.DirectCallBook
import ir.alrelix.mobile.model.PostFields
import ir.alrelix.mobile.model.PublicUser
import ir.alrelix.mobile.network.ApiFailure
import ir.alrelix.mobile.network.NativeApi
import ir.alrelix.mobile.network.RoomVoiceEndpoint
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * roomBusy is checked before any call is started or joined, and ack sends a named event with a
 * session token and a JSON payload, returning the JSON reply whose ok, code and call fields are
 * read here.
 */
class DirectCallRepository(
    private val api: NativeApi,
    private val scope: CoroutineScope,
    private val roomBusy: () -> Boolean,
    private val ack: suspend (String, String, JSONObject) -> JSONObject,
) {
    /**
     * The signed-in account, or null when signed out; most methods return early while it is null.
     */
    private var record: SessionRecord? = null
    // Bumped on every account switch so stale coroutines drop their results.
    private var generation = 0L
    // Bumped whenever the private media grant is replaced or dropped.
    private var grantEpoch = 0L
    /**
     * Replaced with an empty book on every account switch.
     */
    private var book = DirectCallBook()
    private val mutable = MutableStateFlow(DirectCallSnapshot())
    val state: StateFlow<DirectCallSnapshot> = mutable.asStateFlow()
    private val media = MutableStateFlow<RoomMediaGrant?>(null)
    val mediaGrant: StateFlow<RoomMediaGrant?> = media.asStateFlow()
    /**
     * privateGrant is the latest grant taken from a server snapshot, and boundGrant is the one a
     * heartbeat answered with ok; media exposes privateGrant only while both are the same session.
     */
    private var privateGrant: RoomMediaGrant? = null
    private var boundGrant: RoomMediaGrant? = null
    /**
     * Holds a fresh object identity per runOperation, so an operation that outlives an account
     * switch cannot clear the flag of a newer one.
     */
    private var operation: Any? = null
    private var heartbeat: Job? = null
    private var bindingJob: Job? = null
    private var refreshJob: Job? = null
    // Peer id, video flag and request id reused when the same start is retried.
    private var retry: Triple<String, Boolean, String>? = null

    fun ownedBy(value: SessionRecord) = record?.userId == value.userId && record?.token == value.token

    fun setAccount(next: SessionRecord?) {
        // Passing the same account again keeps the running heartbeat and all state.
        if (next?.token == record?.token && next?.userId == record?.userId) return
        generation += 1
        grantEpoch += 1
        record = next
        book = DirectCallBook()
        operation = null
        privateGrant = null
        boundGrant = null
        retry = null
        heartbeat?.cancel()
        refreshJob?.cancel()
        bindingJob?.cancel()
        bindingJob = null
        mutable.value = DirectCallSnapshot()
        media.value = null
        if (next == null) return
        // The loop stops once a later setAccount bumps generation; cancelling the job covers a
        // tick that is suspended in delay.
        val ticket = generation
        heartbeat = scope.launch {
            while (generation == ticket) {
                delay(5_000)
                val call = book.current
                val grant = privateGrant
                // A tick does nothing when there is no call, no grant, a grant for another call,
                // or a call that is being ended.
                if (call == null || grant == null || grant.roomId != call.id || book.closing(call.id)) continue
                try {
                    // Captured before the await so that a grant replaced or dropped during it is
                    // detected below.
                    val epoch = grantEpoch
                    val response = ack("call:heartbeat", next.token, payload(grant))
                    if (generation != ticket) return@launch
                    if (!grant.sameSession(privateGrant) || epoch != grantEpoch) continue
                    if (book.current?.id != call.id) continue
                    if (response.optBoolean("ok")) {
                        // An ok reply confirms the lease, which lets publish expose the grant.
                        boundGrant = grant
                        response.optJSONObject("call")?.let(::parse)?.let(book::put)
                        publish()
                    } else if (response.optString("code") in LOST_LEASE_CODES) lostLease()
                } catch (error: CancellationException) {
                    // Rethrown so that heartbeat.cancel() actually ends the loop instead of being
                    // swallowed as a failed beat.
                    throw error
                } catch (_: Exception) {
                    // A failed beat is retried on the next tick.
                }
            }
        }
    }

    fun apply(event: AccountEvent) {
        val owned = record ?: return
        // Events for any other account are ignored.
        if (!event.belongsTo(owned)) return
        when (event.name) {
            "call:state", "call:incoming" -> {
                val call = parse(event.value) ?: return
                val activeId = book.current?.id
                // Nothing is published when the book rejects the update.
                if (!book.put(call)) return
                // A terminal update for the current call clears the saved request id, so the next
                // start uses a fresh one.
                if (call.terminal && (call.id == activeId)) retry = null
                publish()
                // A refresh is scheduled only for a live outgoing call that has no grant yet;
                // cancelling the previous job debounces bursts of events into one request 150 ms
                // later.
                if (call.terminal ||
                    (privateGrant?.roomId == call.id || call.incoming)
                ) return
                refreshJob?.cancel()
                refreshJob = scope.launch { delay(150); refresh() }
            }
            "realtime:ready" -> {
                refreshJob?.cancel()
                refreshJob = scope.launch { delay(150); refresh() }
            }
            "voice:socket_replaced" -> {
                // Another socket took over the voice session this client holds, so the lease is
                // gone.
                if (privateGrant?.voiceSessionId == event.value.optString("voiceSessionId")) lostLease()
            }
        }
    }

    /**
     * Returns null while signed out or when DirectCall.parse rejects the JSON.
     */
    private fun parse(value: JSONObject) = record?.let { DirectCall.parse(value, it.userId) }

    private fun payload(grant: RoomMediaGrant) = JSONObject()
        .put("callId", grant.roomId)
        .put("voiceSessionId", grant.voiceSessionId)

    /**
     * Recomputes the published snapshot from the book and the grants, and starts a bind when
     * needed.
     */
    private fun publish() {
        val active = book.current
        // A grant that no longer matches the current call is dropped, and the epoch is bumped so
        // in-flight acks ignore their replies.
        if (privateGrant != null && (active == null || privateGrant?.roomId != active.id)) {
            privateGrant = null
            boundGrant = null
            grantEpoch += 1
        }
        val pending = privateGrant
        // binding is true while a grant waits for its first acknowledged heartbeat.
        val binding = pending != null && !pending.sameSession(boundGrant) && active != null && !book.closing(active.id)
        // Example: a confirmed grant on a call in state "ringing" is not exposed, so media stays
        // null until the call reaches connecting, active or reconnecting.
        val bound = pending?.takeIf { grant ->
            grant.sameSession(boundGrant) &&
                active?.state in setOf("connecting", "active", "reconnecting") &&
                !book.closing(active!!.id)
        }
        media.value = bound
        mutable.value = mutable.value.copy(call = active, binding = binding, ending = active?.let { book.closing(it.id) } == true)
        // At most one bind runs at a time; a failed bind leaves binding true, so the next publish
        // starts a new one.
        if (binding && bindingJob?.isActive != true) bind(pending!!)
    }

    /**
     * Sends one heartbeat with the grant's own session token; an ok reply marks the grant bound,
     * and the republish then exposes it.
     */
    private fun bind(grant: RoomMediaGrant) {
        val ticket = generation
        val epoch = grantEpoch
        bindingJob = scope.launch {
            try {
                val response = ack("call:heartbeat", grant.sessionToken!!, payload(grant))
                // The reply is discarded if the account, the epoch or the grant changed, or if the
                // call started ending, while the request was out.
                if (generation != ticket || epoch != grantEpoch || !grant.sameSession(privateGrant) || book.closing(grant.roomId)) return@launch
                if (response.optBoolean("ok")) {
                    boundGrant = grant
                    response.optJSONObject("call")?.let(::parse)?.let(book::put)
                    publish()
                } else if (response.optString("code") in LOST_LEASE_CODES) {
                    lostLease()
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                if (generation == ticket) mutable.value = mutable.value.copy(error = "Call ownership could not be confirmed. Check its status and retry.")
            }
        }
    }

    /**
     * Drops the grant and bumps the epoch so that pending heartbeats, binds and receives ignore
     * their results.
     */
    private fun lostLease() {
        grantEpoch += 1
        privateGrant = null
        boundGrant = null
        media.value = null
        mutable.value = mutable.value.copy(
            binding = false,
            error = "This call is active in another window or has ended. Check its status before continuing.",
        )
    }

    /**
     * Returns true when the server answered with either a null or an object call, and false when
     * signed out, on an account switch or on failure.
     */
    suspend fun refresh(): Boolean {
        val owned = record ?: return false
        val ticket = generation
        // The sequence read before the request is passed to the book as a boundary for updates
        // that arrive while it is in flight.
        val sequence = book.sequence
        val epoch = grantEpoch
        return try {
            val response = api.request("GET", "/api/calls/dm/active", owned.token).requireSuccess()
            if (generation != ticket) return false
            when (val call = response.opt("call")) {
                JSONObject.NULL -> {
                    if (book.empty(sequence)) publish()
                    true
                }
                is JSONObject -> {
                    receive(call, sequence, epoch = epoch)
                    publish()
                    true
                }
                else -> throw IllegalArgumentException("Failed requirement.")
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            if (generation == ticket) mutable.value = mutable.value.copy(error = "Call status could not be checked. Try again.")
            false
        }
    }

    /**
     * Merges a server snapshot into the book and derives the private grant from its voiceSession
     * and livekitToken; any failed check throws, and the caller treats that as a failure.
     */
    private fun receive(value: JSONObject, boundary: Long? = null, expectedPeer: String? = null, expectedId: String? = null, epoch: Long = grantEpoch) {
        val owned = record ?: return
        val call = DirectCall.parse(value, owned.userId) ?: error("Invalid call snapshot")
        require((expectedPeer == null || call.peer.id == expectedPeer) && (expectedId == null || call.id == expectedId))
        book.put(call, boundary)
        // The grant is touched only for the current call that is not closing and not older than
        // the stored revision, and only if no grant change happened since the caller captured the
        // epoch.
        if (book.current?.id != call.id || book.closing(call.id) || call.revision < (book.current?.revision ?: 0L) || epoch != grantEpoch) return
        // An absent key leaves the grant as it is, while a present but null session or token drops
        // it.
        if (!value.has("voiceSession")) return
        val session = value.optJSONObject("voiceSession")
        val livekitToken = value.opt("livekitToken") as? String
        if (session == null || livekitToken == null) {
            if (privateGrant != null) {
                grantEpoch += 1
                privateGrant = null
                boundGrant = null
            }
            return
        }
        require(
            session.optString("kind") == "dm" && session.optString("contextId") == call.id &&
                PostFields.validId(session.optString("id")) && livekitToken.length in 1..32_768 &&
                livekitToken.matches(Regex("[A-Za-z0-9._~+/=-]+")),
        )
        val next = RoomMediaGrant(
            userId = owned.userId,
            roomId = call.id,
            name = call.peer.name,
            voiceSessionId = session.getString("id"),
            token = livekitToken,
            endpoint = RoomVoiceEndpoint.resolve(value, api.authority),
            kind = "dm",
            sessionToken = owned.token,
        )
        // Receiving an equal grant again keeps the epoch unchanged, so pending binds and
        // heartbeats stay valid.
        if (next != privateGrant) {
            privateGrant = next
            grantEpoch += 1
        }
    }

    /**
     * expectedToken makes the start fail if the account changed before the call was made. A start
     * is refused for a self-call, an invalid id, a running operation or an existing call.
     */
    suspend fun start(peer: PublicUser, video: Boolean, expectedToken: String): Boolean {
        val owned = record?.takeIf { it.token == expectedToken } ?: return false
        if (peer.id == owned.userId || !PostFields.validId(peer.id) || operation != null || book.current != null) return false
        if (roomBusy()) {
            mutable.value = mutable.value.copy(error = "Leave your room before starting this call.")
            return false
        }
        // Example: a retry to the same peer with the same video flag reuses the stored UUID, while
        // a different peer or video flag creates and stores a new one.
        val request = retry?.takeIf { it.first == peer.id && it.second == video }?.third ?: UUID.randomUUID().toString().also {
            retry = Triple(peer.id, video, it)
        }
        val epoch = grantEpoch
        return runOperation("The call could not be started. Try again.") {
            val response = api.request(
                "POST",
                "/api/calls/dm",
                owned.token,
                JSONObject().put("peerId", peer.id).put("isVideo", video).put("requestId", request),
            ).requireSuccess()
            if (record?.token != owned.token) return@runOperation false
            // The reply must echo the request id and the video flag.
            require(response.optString("requestId") == request && response.opt("isVideo") == video)
            receive(response, expectedPeer = peer.id, epoch = epoch)
            publish()
            // Succeeds only if the returned call became the current one.
            book.current?.id == response.optString("callId")
        }
    }

    suspend fun accept(id: String, expectedToken: String) = joinAction(id, expectedToken, "accept")
    suspend fun resume(id: String, expectedToken: String) = joinAction(id, expectedToken, "resume")

    private suspend fun joinAction(id: String, expectedToken: String, action: String): Boolean {
        val owned = record?.takeIf { it.token == expectedToken } ?: return false
        val expected = book.current?.takeIf { it.id == id && !book.closing(id) } ?: return false
        // accept is allowed only for incoming calls and resume only for outgoing ones.
        if (action == "accept" && !expected.incoming || action == "resume" && expected.incoming || operation != null) return false
        if (roomBusy()) {
            mutable.value = mutable.value.copy(error = "Leave your room before accepting this call.")
            return false
        }
        val epoch = grantEpoch
        return runOperation("This call could not connect. Check its status and retry.") {
            val response = api.request("POST", "/api/calls/dm/$id/$action", owned.token, JSONObject()).requireSuccess()
            if (record?.token != owned.token) return@runOperation false
            receive(response, expectedPeer = expected.peer.id, expectedId = id, epoch = epoch)
            publish()
            // Success also requires a grant for this call.
            book.current?.id == id && privateGrant?.roomId == id
        }
    }

    suspend fun finish(id: String, expectedToken: String, decline: Boolean = false): Boolean {
        val owned = record?.takeIf { it.token == expectedToken } ?: return false
        val expected = book.current ?: return false
        // Only an incoming call can be declined.
        if (expected.id != id || operation != null || decline && !expected.incoming) return false
        if (!decline) {
            // Ending marks the call as closing before the request, so publish stops exposing media
            // immediately.
            book.beginEnd(id)
            publish()
        }
        return runOperation("The call end was not confirmed. Retry.") {
            val response = api.request("POST", "/api/calls/dm/$id/${if (decline) "decline" else "end"}", owned.token, JSONObject()).requireSuccess()
            if (record?.token != owned.token) return@runOperation false
            // A reply without callId is treated as matching.
            require(response.optBoolean("ok") && response.optString("callId", id) == id)
            book.close(id)
            retry = null
            publish()
            true
        }
    }

    /**
     * Reports the media connection result, but only for the grant currently exposed and only under
     * the current token; failures are silent.
     */
    suspend fun ready(grant: RoomMediaGrant, ok: Boolean) {
        val owned = record ?: return
        val ticket = generation
        if (!grant.sameSession(media.value) || grant.sessionToken != owned.token) return
        try {
            val response = ack(
                "call:media_ready",
                owned.token,
                payload(grant).put("ready", ok),
            )
            if (generation != ticket || !grant.sameSession(media.value)) return
            if (response.optBoolean("ok")) {
                response.optJSONObject("call")?.let(::parse)?.let(book::put)
                publish()
            } else if (response.optString("code") in LOST_LEASE_CODES) lostLease()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
        }
    }

    /**
     * Runs one user operation while busy is set and returns its result. On failure it sets an
     * error message and schedules a refresh.
     */
    private suspend fun runOperation(message: String, action: suspend () -> Boolean): Boolean {
        if (operation != null) return false
        val token = Any()
        operation = token
        val ticket = generation
        mutable.value = mutable.value.copy(busy = true, error = null)
        return try {
            action()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (generation == ticket) {
                // These codes mean the request id can't be used again, so the next start creates a
                // new one.
                if (error is ApiFailure && error.code in setOf("CALL_ALREADY_COMPLETED", "CALL_REQUEST_REUSED")) retry = null
                mutable.value = mutable.value.copy(
                    error = if (error is ApiFailure && error.code in LOST_LEASE_CODES + setOf("VOICE_SESSION_CONFLICT", "PARTICIPANT_BUSY")) {
                        "A call is already active on another device or with this person. End it before starting a new one."
                    } else message
                )
                // A refresh follows every failure so the shown call matches the server again.
                refreshJob?.cancel()
                refreshJob = scope.launch { delay(150); refresh() }
            }
            false
        } finally {
            // The flag is cleared only if it still belongs to this operation.
            if (operation === token) {
                operation = null
                mutable.value = mutable.value.copy(busy = false)
            }
        }
    }

    fun clearError() { mutable.value = mutable.value.copy(error = null) }

    companion object {
        /**
         * Codes meaning this client no longer holds the call's voice lease; runOperation also maps
         * them to the "active elsewhere" message.
         */
        private val LOST_LEASE_CODES = setOf(
            "VOICE_SESSION_REPLACED",
            "VOICE_SESSION_OWNED_BY_ANOTHER_LOGIN",
            "VOICE_SOCKET_IN_USE",
            "CALL_SESSION_MISMATCH",
            "CALL_ALREADY_ENDED",
        )
    }
}
