package ir.alrelix.mobile.data

import ir.alrelix.mobile.network.SocketBridge
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Holds the state of the room and reconciles presence watches with the server.
 */
class RoomRepository {
    private val mutable = MutableStateFlow(RoomSnapshot())
    private val mutableEvents = MutableSharedFlow<AccountEvent>()
    private val presenceScopes = linkedMapOf<String, Set<String>>()
    private var bridge: SocketBridge? = null
    private var generation = 0L
    private var session: SessionRecord? = null
    private val attemptedWatches = linkedSetOf<String>()
    private val confirmedWatches = linkedSetOf<String>()
    private val presenceLock = Mutex()

    private suspend fun syncPresenceWatches() {
        presenceLock.withLock {
            val currentSession = session ?: return
            val currentBridge = bridge ?: return
            val currentGeneration = generation
            if (!mutable.value.connected) return
            val desired = presenceScopes.values.flatten().toSet()

            // Iterates over a copy because entries are removed from attemptedWatches inside the
            // loop.
            attemptedWatches.toSet().forEach { userId ->
                if (userId in desired) return@forEach
                val response = currentBridge.ack("presence:unwatch", JSONObject().put("userId", userId))
                // Abandon the pass if the connection changed while waiting for the reply.
                if (generation != currentGeneration || bridge !== currentBridge) return
                // A failed unwatch keeps the id in both sets, so a later pass retries it.
                if (response.optBoolean("ok")) {
                    attemptedWatches.remove(userId)
                    confirmedWatches.remove(userId)
                }
            }

            // Only confirmed watches are skipped; attempted but unconfirmed ones are sent again.
            desired.forEach { userId ->
                if (userId in confirmedWatches) return@forEach
                // Recorded before the request, so a watch whose reply fails or is abandoned is
                // still unwatched on a later pass if it is no longer desired.
                attemptedWatches.add(userId)
                val response = currentBridge.ack("presence:watch", JSONObject().put("userId", userId))
                if (generation != currentGeneration || bridge !== currentBridge) return
                if (response.optBoolean("ok")) {
                    confirmedWatches.add(userId)
                    // Checks the current scopes rather than the desired set, which was taken
                    // before the awaits.
                    if (presenceScopes.values.any { value -> value.contains(userId) }) {
                        response.optJSONObject("presence")?.let { presence ->
                            mutableEvents.emit(AccountEvent.watchSnapshot(currentSession, presence))
                        }
                    }
                }
            }
        }
    }
}
