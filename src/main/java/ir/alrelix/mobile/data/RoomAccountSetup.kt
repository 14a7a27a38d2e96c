/*
 * Re-registers a session over a reconnected socket and rebuilds the repository's account state
 * from it. After an acknowledged registration, a notifications-only session loads its profile and
 * preferences over HTTP and emits them as events. A full session flushes releases, emits the
 * snapshot and refreshes, then rejoins its earlier room and schedules watches. Every suspension is
 * followed by a generation and socket check, so a superseded setup stops quietly. Failures set an
 * error, and notifications-only sessions also schedule a registration retry.
 */
package ir.alrelix.mobile.data

import ir.alrelix.mobile.model.AccountNotificationPreferences
import ir.alrelix.mobile.network.SocketBridge
import ir.alrelix.mobile.notifications.BackgroundWarmupQueue
import ir.alrelix.mobile.notifications.backgroundRetryDelay
import ir.alrelix.mobile.notifications.notificationProfileReady

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

import org.json.JSONObject

internal class RoomAccountSetup(
    private val socket: SocketBridge,
    private val record: SessionRecord,
    private val repository: RoomRepository,
    private val expected: Long,
    private val notificationsOnly: Boolean,
    private val warmup: BackgroundWarmupQueue
) {
    suspend fun run() {
        val socketId = socket.socket.id()
        // Captured before any suspension, so the rejoin below targets only the room held when this
        // connection began.
        val before = repository.mutable.value.current?.id
        try {
            // The cast assumes the ack returns a JSON object; any other result throws and ends in
            // the catch.
            val auth = socket.ack("auth:register", JSONObject().put("sessionToken", record.token)) as JSONObject
            // The ack can resolve after a reconnect or logout, so a stale answer is dropped.
            if (!isCurrent(socketId)) return
            // A refused registration or a different user revokes this token rather than retrying.
            if (!auth.optBoolean("ok") || auth.optString("userId") != record.userId) { repository.revoke(record.token); return }
            if (repository.generation != expected) return
            // A mode mismatch throws and is handled like any other failure below.
            check(auth.optBoolean("notificationsOnly") == notificationsOnly)
            if (notificationsOnly) {
                val me = repository.api.request("GET", "/api/auth/me", record.token)
                if (!isCurrent(socketId)) return
                // Only 401 and 403 revoke; other statuses are left to requireSuccess.
                if (me.status in setOf(401, 403)) { repository.revoke(record.token); return }
                val meBody = me.requireSuccess()
                val user = meBody.optJSONObject("user") ?: meBody
                require(user.optString("userId") == record.userId && notificationProfileReady(user))
                val prefs = repository.api.request("GET", "/api/notification-preferences", record.token)
                if (!isCurrent(socketId)) return
                if (prefs.status in setOf(401, 403)) { repository.revoke(record.token); return }
                val prefsBody = prefs.requireSuccess()
                // Called only for its effect; an exception thrown here ends in the catch.
                AccountNotificationPreferences.parse(prefsBody, record.userId)
                // Copying through a string keeps the puts from altering prefsBody.
                val prefsJson = JSONObject(prefsBody.getJSONObject("preferences").toString())
                    .put("userId", record.userId).put("revision", prefsBody.get("revision"))
                repository.mutableEvents.emit(AccountEvent(record.userId, record.token, "presence:profile", user))
                repository.mutableEvents.emit(AccountEvent(record.userId, record.token, "notif:preferences", prefsJson))
                // A successful setup restarts the retry delay for the next failure.
                repository.registrationRetryDelay = 0L
                repository.mutable.value = repository.mutable.value.copy(error = null)
                // Queued warmup events are emitted after the profile and preferences, before
                // realtime:ready.
                for ((type, payload) in warmup.drain()) {
                    repository.mutableEvents.emit(AccountEvent(record.userId, record.token, type, payload))
                }
                repository.mutableEvents.emit(AccountEvent(record.userId, record.token, "realtime:ready", JSONObject()))
                return
            }
            repository.flushReleases()
            // flushReleases suspends, so ownership is checked again before state is touched.
            if (repository.generation != expected || repository.bridge !== socket) return
            repository.mutable.value = repository.mutable.value.copy(error = null)
            repository.mutableEvents.emit(AccountEvent(record.userId, record.token, "presence:snapshot", auth))
            repository.mutableEvents.emit(AccountEvent(record.userId, record.token, "realtime:ready", JSONObject()))
            repository.refresh()
            // refresh suspends too, hence this second check.
            if (repository.generation != expected || repository.bridge !== socket) return
            // Only the room held before this connection is joined again: a join in flight or made
            // since seats this socket itself, and a second one would replace its lease.
            repository.mutable.value.current?.takeUnless { repository.mutable.value.joining || it.id != before }?.let { repository.join(it, repository.roomPassword, true) }
            if (repository.generation == expected && repository.bridge === socket) repository.scheduleWatches()
        } catch (error: CancellationException) { throw error } catch (_: Exception) {
            // A setup that has been superseded leaves error and retry state to the newer one.
            if (isCurrent(socketId)) {
                repository.mutable.value = repository.mutable.value.copy(error = "Realtime connection could not be restored.")
                if (notificationsOnly) {
                    // Any earlier retry is cancelled first, so at most one launched here stays
                    // active.
                    repository.registrationRetry?.cancel()
                    // The new delay is derived from the previous one and is reset to 0 after a
                    // successful setup.
                    repository.registrationRetryDelay = backgroundRetryDelay(repository.registrationRetryDelay)
                    repository.registrationRetry = repository.scope.launch { RegistrationRetry(repository, expected, socket)() }
                }
            }
        }
    }
    // True while this setup still belongs to the live generation and the same connected socket.
    private fun isCurrent(socketId: String?) = repository.generation == expected &&
        repository.bridge === socket && socket.socket.connected() && socket.socket.id() == socketId
}
