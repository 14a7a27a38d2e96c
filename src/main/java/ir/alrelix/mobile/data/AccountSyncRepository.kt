/*
 * Keeps one signed-in account's saved rooms and notification preferences in step with the server
 * and publishes them through a StateFlow. setAccount resets all state and bumps a generation
 * counter. refresh, mutate and importSavedRooms capture that counter and drop their results once
 * owns reports that the account or generation changed. Server payloads reach state only through
 * acceptRooms and acceptNotifications, which reject older revisions. The loading, busy and
 * importing flags keep these calls from overlapping, and a forced refresh that arrives while one
 * is set is queued in refreshAgain and run when the blocking work ends.
 */
package ir.alrelix.mobile.data

import ir.alrelix.mobile.model.AccountNotificationPreferences
import ir.alrelix.mobile.model.SavedRoomsSnapshot
import ir.alrelix.mobile.network.NativeApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * applyRooms receives the accepted room ids each time a rooms payload is accepted, legacyRooms
 * supplies locally stored ids when an account is set, and clearLegacy runs after a successful
 * import; by default they do nothing.
 */
class AccountSyncRepository(
    private val api: NativeApi,
    private val applyRooms: (SessionRecord, Set<String>) -> Unit = { _, _ -> },
    private val legacyRooms: (String) -> Set<String> = { emptySet() },
    private val clearLegacy: (String) -> Unit = {},
) {
    private val mutable = MutableStateFlow(AccountSyncState())
    val state: StateFlow<AccountSyncState> = mutable.asStateFlow()
    private var session: SessionRecord? = null
    // Bumped on every account change; long-running calls capture it as owner and compare it
    // through owns.
    private var generation = 0L
    // Each refresh takes a new ticket from this, and setAccount also bumps it, so a refresh whose
    // ticket no longer equals reads discards its results.
    private var reads = 0L
    private var importing = false
    // Monotonic milliseconds of the last refresh in which both reads succeeded; 0 means none yet.
    private var lastRefresh = 0L
    private var refreshAgain = false

    fun setAccount(record: SessionRecord?): Boolean {
        // The same token and user id, including both null, is not a change: state is kept and
        // false is returned.
        if (session?.token == record?.token && session?.userId == record?.userId) return false
        generation += 1; reads += 1; session = record; importing = false; lastRefresh = 0L; refreshAgain = false
        mutable.value = AccountSyncState(
            legacyRooms = if (record != null) legacyRooms(record.userId).orEmpty() else emptySet(),
        )
        return true
    }

    suspend fun refresh(expectedToken: String? = session?.token, force: Boolean = true) {
        val active = session ?: return
        if (active.token != expectedToken) return
        // A forced call that finds other work running is remembered rather than dropped; a
        // non-forced one is simply skipped.
        if (mutable.value.loading || mutable.value.busy || importing) {
            if (force) refreshAgain = true
            return
        }
        val now = System.nanoTime() / 1_000_000L
        // A non-forced refresh is skipped within 15 s of the last full one, e.g. lastRefresh
        // 100_000 and now 110_000 gives 10_000, which is in range. The lower bound 0 keeps a
        // negative gap from counting as fresh.
        if (!force && mutable.value.roomsReady && mutable.value.notificationsReady &&
            lastRefresh > 0 && now - lastRefresh in 0..15_000
        ) return
        val owner = generation
        val ticket = ++reads
        mutable.value = mutable.value.copy(loading = true)
        var partial = false
        try {
            // Rooms are read before notifications, and a failure in one marks the refresh partial
            // without skipping the other.
            listOf("rooms", "notifications").forEach { kind ->
                val path = if (kind == "rooms") "/api/account/saved-rooms" else "/api/notification-preferences"
                try {
                    val result = api.request("GET", path, active.token)
                    val body = result.requireSuccess()
                    // This return leaves the whole refresh, not only the current kind.
                    if (!owns(active, owner) || ticket != reads) return
                    if (kind == "rooms") acceptRooms(body, active) else acceptNotifications(body, active)
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    if (!owns(active, owner) || ticket != reads) return
                    partial = true
                }
            }
        } catch (e: CancellationException) {
            // loading is cleared only while this account still owns the state, because setAccount
            // has already replaced it otherwise.
            if (owns(active, owner)) mutable.value = mutable.value.copy(loading = false)
            throw e
        }
        if (!owns(active, owner) || ticket != reads) return
        // A partial refresh leaves lastRefresh alone, so the next non-forced refresh is not
        // throttled.
        if (!partial) lastRefresh = now
        mutable.value = mutable.value.copy(
            loading = false,
            error = if (partial) "Account settings could not fully sync. Retry when connected." else null,
        )
        // The queued refresh runs with force defaulting to true.
        if (refreshAgain) { refreshAgain = false; refresh(active.token) }
    }

    // Pushed events for another account are ignored, as are unknown names; runCatching swallows
    // any parse or revision failure.
    fun apply(event: AccountEvent) {
        val active = session ?: return
        if (!event.belongsTo(active)) return
        runCatching {
            when (event.name) {
                "account:saved_rooms" -> acceptRooms(event.value, active)
                // Also nests the event value under the "preferences" key.
                "notif:preferences" -> acceptNotifications(
                    JSONObject(event.value.toString()).put("preferences", event.value),
                    active,
                )
            }
        }
    }

    suspend fun setSaved(id: String, saved: Boolean, expectedToken: String?): Boolean =
        saveRoom(id, saved, expectedToken, base = null, fromImport = false)

    // Import passes its own base revision and sets fromImport so that it can write while importing
    // is true.
    private suspend fun saveRoom(
        id: String,
        saved: Boolean,
        expectedToken: String?,
        base: Long?,
        fromImport: Boolean,
    ): Boolean {
        val active = session ?: return false
        if (active.token != expectedToken) return false
        val current = mutable.value
        if (current.busy || current.loading || !current.roomsReady || !fromImport && importing)
            return false
        // The id is appended to the request path, so only 1 to 128 letters, digits, underscores or
        // hyphens are accepted.
        if (!id.matches(Regex("[A-Za-z0-9_-]{1,128}"))) return false
        // The expected revision comes from base, else from the current entry, else 0 for a room
        // the snapshot does not hold.
        val expected = base ?: current.rooms?.entries?.get(id)?.revision ?: 0L
        val body = JSONObject().put("saved", saved).put("expectedRevision", expected)
        return mutate(active, "rooms", body, "PUT", "/api/account/saved-rooms/$id")
    }

    suspend fun updateNotifications(patch: JSONObject, expectedToken: String?): Boolean {
        val active = session ?: return false
        if (active.token != expectedToken) return false
        val current = mutable.value
        if (current.busy || current.loading || importing || !current.notificationsReady) return false
        val prior = current.notifications ?: return false
        val keys = patch.keys().asSequence().toList()
        // The patch must name at least one key, and each key must be mutedUntil or a known switch
        // key.
        if (keys.isEmpty() || keys.any {
                it != "mutedUntil" && it !in AccountNotificationPreferences.keys
            }
        ) return false
        // The body is built on a copy, so the caller's patch is not changed.
        val body = JSONObject(patch.toString()).put("expectedRevision", prior.revision)
        return mutate(active, "notifications", body, "PATCH", "/api/notification-preferences")
    }

    private suspend fun mutate(
        active: SessionRecord,
        area: String,
        body: JSONObject,
        method: String,
        path: String,
    ): Boolean {
        val owner = generation
        mutable.value = mutable.value.copy(busy = true, error = null)
        try {
            val response = api.request(method, path, active.token, body, false)
            if (!owns(active, owner)) return false
            // A 409 body is taken as the server's current data and accepted. Its error text, or a
            // default, is shown, and false is returned.
            if (response.status == 409) {
                if (area == "rooms") acceptRooms(response.body, active)
                else acceptNotifications(response.body, active)
                mutable.value = mutable.value.copy(
                    error = response.body.optString("error", "Settings changed on another device. Review the latest choices."),
                )
                return false
            }
            val payload = response.requireSuccess()
            if (area == "rooms") {
                val rooms = SavedRoomsSnapshot.parse(payload, active.userId)
                acceptRooms(payload, active)
                // After accepting the reply, the entry for the written id must show the requested
                // state. Unsaving also passes when the entry is gone.
                val id = path.substringAfterLast('/'); val saved = body.getBoolean("saved")
                val entry = rooms.entries[id]
                // A failed require throws into the generic catch below, so an unconfirmed write
                // marks that area not ready.
                require(entry?.saved == saved || !saved && rooms.entries[id] == null)
            } else {
                val preferences = AccountNotificationPreferences.parse(payload, active.userId)
                acceptNotifications(payload, active)
                require(
                    body.keys().asSequence().filterNot { it == "expectedRevision" }.all { key ->
                        if (key == "mutedUntil")
                            // A JSON null mutedUntil must come back as null, and any other value
                            // must match as a Long.
                            preferences.mutedUntil == if (body.isNull(key)) null else body.getLong(key)
                        else preferences.switches[key] == body.getBoolean(key)
                    },
                )
            }
            return true
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Clearing the ready flag blocks further writes to that area until a refresh accepts
            // fresh data.
            if (owns(active, owner))
                mutable.value = mutable.value.copy(
                    error = "This change could not be confirmed. Refresh account settings before trying again.",
                    roomsReady = if (area == "rooms") false else mutable.value.roomsReady,
                    notificationsReady = if (area == "notifications") false else mutable.value.notificationsReady,
                )
            return false
        } finally {
            // During import, the queued refresh waits for importSavedRooms' own finally block.
            if (owns(active, owner)) {
                mutable.value = mutable.value.copy(busy = false)
                if (refreshAgain && !importing) { refreshAgain = false; refresh(active.token) }
            }
        }
    }

    // Saves each legacy room that is not already saved and stops at the first failed write,
    // leaving the legacy list in place. Only a full pass clears it, both locally and in state.
    suspend fun importSavedRooms(expectedToken: String?): Boolean {
        val active = session ?: return false
        if (active.token != expectedToken) return false
        val snapshot = mutable.value
        if (importing || snapshot.busy || snapshot.loading || !snapshot.roomsReady) return false
        val owner = generation
        importing = true
        return try {
            // The loop uses the legacy ids, saved ids and revisions captured at the start, not
            // later updates.
            for (id in snapshot.legacyRooms) {
                if (!owns(active, owner)) return false
                if (id !in snapshot.rooms!!.ids)
                    if (!saveRoom(id, true, active.token, snapshot.rooms.entries[id]?.revision ?: 0L, true))
                        return false
            }
            if (!owns(active, owner)) return false
            clearLegacy(active.userId)
            mutable.value = mutable.value.copy(legacyRooms = emptySet())
            true
        } finally {
            if (owns(active, owner)) {
                importing = false
                // Still-owned import clears importing and then runs any refresh queued while it
                // ran.
                if (refreshAgain) { refreshAgain = false; refresh(active.token) }
            }
        }
    }

    // An older revision is ignored and returns false. The same revision must equal the held
    // snapshot, or require throws. Anything newer is stored and passed to applyRooms.
    private fun acceptRooms(value: JSONObject, active: SessionRecord): Boolean {
        val rooms = SavedRoomsSnapshot.parse(value, active.userId)
        mutable.value.rooms?.let { prior ->
            if (rooms.revision < prior.revision) return false
            require(rooms.revision != prior.revision || rooms == prior)
        }
        mutable.value = mutable.value.copy(rooms = rooms, roomsReady = true)
        applyRooms(active, rooms.ids)
        return true
    }

    private fun acceptNotifications(value: JSONObject, active: SessionRecord): Boolean {
        val next = AccountNotificationPreferences.parse(value, active.userId)
        mutable.value.notifications?.let { prior ->
            if (next.revision < prior.revision) return false
            // At an equal revision only the switches are compared.
            require(next.revision != prior.revision || next.switches == prior.switches)
        }
        mutable.value = mutable.value.copy(notifications = next, notificationsReady = true)
        return true
    }

    // Ownership needs the captured generation plus the same token and user id as the session that
    // started the call.
    private fun owns(active: SessionRecord, owner: Long): Boolean =
        generation == owner && session?.token == active.token && session?.userId == active.userId
}
