package ir.alrelix.mobile.data

import ir.alrelix.mobile.model.ChatMessage
import ir.alrelix.mobile.model.IdentityUpdates
import ir.alrelix.mobile.model.RoomChatWindow
import ir.alrelix.mobile.model.RoomLibrary
import ir.alrelix.mobile.model.RoomSummary
import ir.alrelix.mobile.model.RoomTyping
import ir.alrelix.mobile.model.SendLedger
import ir.alrelix.mobile.network.NativeApi
import ir.alrelix.mobile.network.SocketBridge
import ir.alrelix.mobile.notifications.AccountRealtimeMode
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

internal class RoomRepository(private val api: NativeApi, private val scope: CoroutineScope, private val revoke: suspend (String) -> Unit, private val loadLibrary: (String) -> RoomLibrary = { RoomLibrary() }, private val saveLibrary: (String, RoomLibrary) -> Unit = { _, _ -> }, private val syncSaved: ((SessionRecord, String, Boolean) -> Unit)? = null) {
    private var session: SessionRecord? = null
    private var bridge: SocketBridge? = null
    private var leaseId: String? = null
    private var generation = 0L
    private var joinGeneration = 0L
    private var accessGeneration = 0L
    private var refreshGeneration = 0L
    private var activeSend: Triple<Long, Long, String>? = null
    private var realtimeMode = AccountRealtimeMode.APP
    private var roomPassword = ""
    private var registrationRetry: Job? = null
    private var registrationRetryDelay = 0L
    private var heartbeat: Job? = null
    private var presenceHeartbeat: Job? = null
    private var typingJob: Job? = null
    private val pendingReleases = linkedMapOf<String, SessionRecord>()
    private val chat = RoomChatWindow()
    private val sends = SendLedger()
    private val identities = IdentityUpdates()
    private val typing = RoomTyping()
    private var typingActive = false
    private var lastTypingAt = Long.MIN_VALUE
    private var privateRooms: List<RoomSummary> = emptyList()
    private var lobbyRooms: List<RoomSummary> = emptyList()
    private val inviteIds = linkedMapOf<String, Pair<String, Long>>()
    // Random for each repository instance, so it never survives a new construction.
    private val deviceId = "native-${UUID.randomUUID()}"
    private val mutable = MutableStateFlow(RoomSnapshot())
    val state = mutable.asStateFlow()
    private val mutableMedia = MutableStateFlow<RoomMediaGrant?>(null)
    val mediaGrant = mutableMedia.asStateFlow()
    private val presenceScopes = linkedMapOf<String, Set<String>>()
    private val attemptedWatches = linkedSetOf<String>()
    private val confirmedWatches = linkedSetOf<String>()
    private var watchJob: Job? = null
    private var watchDirty = false
    private val presenceLock = Mutex()
    // With no replay, events emitted while nobody collects are lost; the 64-slot buffer only
    // absorbs slow collectors.
    private val mutableEvents = MutableSharedFlow<AccountEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<AccountEvent> = mutableEvents.asSharedFlow()

    // Null while no conversation is open.
    val conversationEpoch: String?
        get() = chat.conversation?.epoch

    // Messages that fail to parse are dropped, and the snapshot is republished only when the
    // window reports that the append changed it.
    fun acceptUploaded(value: JSONObject) {
        ChatMessage.parse(value)?.let { message ->
            if (chat.append(value.optString("roomId"), message)) publishChat()
        }
    }

    suspend fun publishActivity(value: JSONObject?, expectedToken: String?): JSONObject {
        // Fails when there is no session or its token differs from the one the caller captured, so
        // activity is never published for a different account.
        val owner = session?.takeIf { it.token == expectedToken } ?: throw IllegalStateException("Activity owner changed")
        val transport = bridge ?: throw IllegalStateException("Realtime unavailable")
        // Captured before the suspending ack so the check after it can detect a reconnect that
        // happened meanwhile.
        val transportGeneration = generation
        if (!mutable.value.connected) throw IllegalStateException("Check failed.")
        // JSONObject.NULL keeps the "activity" key in the payload; a plain Kotlin null would leave
        // the key out.
        val payload = JSONObject().put("activity", value ?: JSONObject.NULL)
        // An ack that is not a JSONObject throws ClassCastException here.
        val ack = transport.ack("activity:set", payload) as JSONObject
        // The owner or the transport may have changed while the ack was pending.
        if (transportGeneration != generation || session?.token != owner.token || bridge !== transport || !mutable.value.connected) {
            throw IllegalStateException("Check failed.")
        }
        return ack
    }

}
