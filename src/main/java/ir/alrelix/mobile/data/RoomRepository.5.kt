package ir.alrelix.mobile.data

import ir.alrelix.mobile.network.SocketBridge
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class RoomRepository {
    private val mutableEvents = MutableSharedFlow<AccountEvent>()
    private var bridge: SocketBridge? = null
    private var generation = 0L
    private var session: SessionRecord? = null
    private val mutable = MutableStateFlow(RoomSnapshot())
    private val presenceLock = Mutex()
    private val presenceScopes = linkedMapOf<String, Set<String>>()
    private val attemptedWatches = linkedSetOf<String>()
    private val confirmedWatches = linkedSetOf<String>()

    suspend fun refreshPresence() = presenceLock.withLock {
        val saved = session ?: return@withLock
        val active = bridge ?: return@withLock
        // Captured before any await so the checks after each reply can detect a replaced
        // connection.
        val sourceGeneration = generation
        if (!mutable.value.connected) return@withLock
        val snapshot = active.ack("presence:snapshot")
        // Stop if the connection was replaced while waiting for the reply.
        if (generation != sourceGeneration || bridge !== active) return@withLock
        if (snapshot.optBoolean("ok")) {
            mutableEvents.emit(AccountEvent(saved.userId, saved.token, "presence:snapshot", snapshot))
        }
        // Flattening into a set sends one watch request per user, even when several scopes watch
        // the same user.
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

}
