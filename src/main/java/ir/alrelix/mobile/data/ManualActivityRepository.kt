/*
 * Shares one manually entered game as the signed-in account's activity, or clears it, through the
 * injected publish call. The current snapshot is exposed as a StateFlow. A generation counter
 * increases on account change or disconnect, so in-flight start and stop calls and their timers
 * can tell they are stale and drop their results. Only one start or stop runs at a time; the
 * identity object in operation marks it. A confirmed start schedules an automatic stop after
 * lifetimeMs, an unconfirmed start queues a stop, and a failed stop retries after 5 seconds while
 * the snapshot is still stopping.
 */
package ir.alrelix.mobile.data

import ir.alrelix.mobile.model.ManualGame

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONObject

/**
 * elapsed defaults to monotonic milliseconds derived from nanoTime; the default lifetimeMs of
 * 1,800,000 is 30 minutes.
 */
class ManualActivityRepository(
    private val scope: CoroutineScope,
    private val publish: suspend (JSONObject?, String) -> JSONObject,
    private val elapsed: () -> Long = { System.nanoTime() / 1_000_000L },
    private val lifetimeMs: Long = 1_800_000L,
) {
    private val mutable = MutableStateFlow(ManualActivitySnapshot())
    val state: StateFlow<ManualActivitySnapshot> = mutable.asStateFlow()
    private var session: SessionRecord? = null
    private var generation = 0L
    private var expiry: Job? = null
    // Each call stores a fresh Any() here, and finally blocks compare by identity, so a call whose
    // slot was cleared by setAccount or disconnected cannot reset busy for a newer call.
    private var operation: Any? = null

    fun setAccount(next: SessionRecord?) {
        // The same user and token mean nothing changed, so any running operation and timer are
        // kept.
        if (next?.userId == session?.userId && next?.token == session?.token) return
        session = next
        generation++
        operation = null
        expiry?.cancel()
        expiry = null
        mutable.value = ManualActivitySnapshot()
    }

    fun disconnected() {
        val state = mutable.value
        // Nothing is shared or pending, so no error is shown.
        if (state.game == null && !state.busy && !state.stopping) return
        generation++
        operation = null
        expiry?.cancel()
        expiry = null
        mutable.value = ManualActivitySnapshot(
            error = "Game sharing stopped after the connection changed. Share it again when connected."
        )
    }

    suspend fun expireIfNeeded() {
        val account = session ?: return
        val state = mutable.value
        // expiresAt uses the elapsed() clock: a game confirmed at 1,000 ms with the default
        // lifetime is due at 1,801,000.
        if (state.game != null && !state.busy && state.expiresAt <= elapsed()) {
            stop(account.token)
        }
    }

    suspend fun start(name: String, expectedToken: String): Boolean {
        // A token mismatch means the caller acts for an account that is no longer current.
        val account = session?.takeIf { it.token == expectedToken } ?: return false
        if (operation != null || mutable.value.stopping) return false
        val game = runCatching { ManualGame.create(name) }.getOrElse {
            mutable.value = mutable.value.copy(error = it.message)
            return false
        }
        val ticket = generation
        val id = Any()
        operation = id
        mutable.value = mutable.value.copy(
            busy = true,
            error = null,
        )
        try {
            val response = publish(game.payload(), account.token)
            // A newer account or disconnect invalidates this result.
            if (ticket != generation || session?.token != account.token) return false
            // A failed require throws, and the generic catch below turns that into a stopping
            // state.
            require(
                response.opt("ok") == true &&
                    response.getJSONObject("activity").optString("appId") == game.appId &&
                    response.getJSONObject("activity").optString("name") == game.name
            )
            // busy stays true until the finally block clears it.
            mutable.value = ManualActivitySnapshot(
                game = game,
                expiresAt = elapsed() + lifetimeMs,
                busy = true,
            )
            expiry?.cancel()
            expiry = scope.launch {
                delay(lifetimeMs)
                if (ticket == generation && session?.token == account.token) {
                    expiry = null
                    stop(account.token)
                }
            }
            return true
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that scope cancellation is not treated as an unconfirmed
            // share.
            throw error
        } catch (_: Exception) {
            if (ticket == generation) {
                mutable.value = mutable.value.copy(
                    error = "Game sharing was not confirmed. Clearing this device's activity.",
                    stopping = true,
                )
            }
            return false
        } finally {
            if (operation === id) {
                operation = null
                mutable.value = mutable.value.copy(busy = false)
                if (mutable.value.stopping) {
                    expiry?.cancel()
                    // The clearing stop is launched rather than awaited, so start returns false
                    // without waiting for the clearing request.
                    expiry = scope.launch {
                        yield()
                        expiry = null
                        stop(account.token)
                    }
                }
            }
        }
    }

    suspend fun stop(expectedToken: String): Boolean {
        val account = session?.takeIf { it.token == expectedToken } ?: return false
        if (operation != null) return false
        expiry?.cancel()
        expiry = null
        val ticket = generation
        val id = Any()
        operation = id
        mutable.value = mutable.value.copy(
            busy = true,
            error = null,
            stopping = true,
        )
        try {
            val response = publish(null, account.token)
            // The response is checked before staleness, so a rejected clear always reaches the
            // catch, which schedules a retry only for the current generation.
            require(response.opt("ok") == true)
            if (ticket != generation || session?.token != account.token) return false
            // The game is dropped here, and busy clears in finally.
            mutable.value = ManualActivitySnapshot(busy = true)
            return true
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            if (ticket == generation) {
                mutable.value = mutable.value.copy(
                    error = "Stopping was not confirmed. Retrying while connected.",
                )
                expiry = scope.launch {
                    delay(5_000L)
                    expiry = null
                    // The retry runs only if no account change, disconnect or successful stop
                    // happened during the delay.
                    if (ticket == generation && mutable.value.stopping) {
                        stop(account.token)
                    }
                }
            }
            return false
        } finally {
            if (operation === id) {
                operation = null
                mutable.value = mutable.value.copy(busy = false)
            }
        }
    }
}
