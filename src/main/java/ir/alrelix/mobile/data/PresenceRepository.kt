/*
 * Holds presence state for the signed-in account as a StateFlow: per-user rows kept by a
 * PresenceBook plus the account's own preference. setAccount must run first, because apply and
 * select do nothing without a record. Switching token or user bumps generation and resets
 * everything. Account events and select's server acknowledgement both pass through putViews, which
 * publishes a new snapshot only on change. The generation counter and the operation marker let a
 * select response that arrives after an account switch be dropped.
 */
package ir.alrelix.mobile.data

import ir.alrelix.mobile.model.PresenceBook
import ir.alrelix.mobile.model.PresenceStatus
import ir.alrelix.mobile.model.PresenceView
import ir.alrelix.mobile.model.PublicUser
import ir.alrelix.mobile.network.NativeApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONException
import org.json.JSONObject

class PresenceRepository(private val api: NativeApi) {
    private val mutable = MutableStateFlow(PresenceSnapshot())
    val state: StateFlow<PresenceSnapshot> = mutable.asStateFlow()
    /**
     * Incremented on every account switch; select compares it after awaiting the network to detect
     * a switch.
     */
    private var generation = 0L
    private var record: SessionRecord? = null
    private var book: PresenceBook? = null
    private var operation: Any? = null
    private var preferenceRevision = -1L

    fun setAccount(next: SessionRecord?, profile: JSONObject? = null) {
        // Same token and user id only refreshes the record and keeps the rows, preference and any
        // running operation.
        if (next?.token == record?.token && next?.userId == record?.userId) record = next
        else {
            generation += 1
            record = next
            book = next?.let { PresenceBook(it.userId) }
            operation = null
            preferenceRevision = -1L
            mutable.value = PresenceSnapshot(next?.userId)
        }
        // The profile preference is applied only when the profile carries this account's user id.
        if (next == null || profile == null || profile.optString("userId") != next.userId) return
        val pref = profile.opt("presencePreference") as? String ?: return
        if (pref !in PresenceStatus.choices) return
        val revision = PresenceStatus.revision(profile.opt("presenceRevision")) ?: return
        // Revision must be at least both the last accepted preference revision and this user's row
        // revision; an equal revision wins only if no preference is set yet. Example: accepted
        // revision 5, row revision 4, profile revision 5 with a preference present is ignored,
        // while revision 6 is taken.
        if (revision >= maxOf(preferenceRevision, mutable.value.rows[next.userId]?.revision ?: -1L) &&
            (revision > preferenceRevision || mutable.value.preference == null)) {
            preferenceRevision = revision
            mutable.value = mutable.value.copy(preference = pref)
        }
    }

    fun apply(event: AccountEvent) {
        val current = record ?: return
        if (!event.belongsTo(current)) return
        when (event.name) {
            "presence:snapshot" -> {
                val array = event.value.optJSONArray("presenceSnapshot") ?: return
                // At most 512 entries are read, and items that fail to parse are dropped.
                putViews((0 until minOf(array.length(), 512)).mapNotNull {
                    array.optJSONObject(it)?.let { item -> PresenceView.parse(item, current.userId) }
                })
            }
            "status:update" -> PresenceView.parse(event.value, current.userId)?.let(::put)
        }
    }

    private fun put(view: PresenceView) = putViews(listOf(view))

    private fun putViews(views: List<PresenceView>) {
        val current = record ?: return
        val live = book ?: return
        var pref = mutable.value.preference
        var changed = false
        views.forEach { view ->
            changed = live.put(view) || changed
            if (view.id == current.userId && view.preference != null &&
                view.revision >= maxOf(preferenceRevision, live.snapshot()[current.userId]?.revision ?: -1L)) {
                preferenceRevision = view.revision
                pref = view.preference
                changed = true
            }
        }
        // Rows and preference are published together in one snapshot, and only when something
        // changed.
        if (changed) mutable.value = mutable.value.copy(preference = pref, rows = live.snapshot())
    }

    fun clearActivity(id: String) {
        if (book?.clearActivity(id) == true) mutable.value = mutable.value.copy(rows = book!!.snapshot())
    }
    @Throws(JSONException::class)
    fun project(value: JSONObject): JSONObject = book?.project(value) ?: value
    fun merge(user: PublicUser): PublicUser = book?.merge(user) ?: user

    suspend fun select(status: String, expectedToken: String): Boolean {
        if (status !in PresenceStatus.choices) return false
        val current = record ?: return false
        // Only one select at a time, and only for the token the caller expects.
        if (current.token != expectedToken || operation != null) return false
        // Only the call that set this marker may clear the busy state afterwards.
        val marker = Any(); operation = marker; val token = generation
        mutable.value = mutable.value.copy(busy = true, error = null)
        return try {
            val response = api.request("POST", "/api/status", current.token,
                JSONObject().put("status", status)).requireSuccess()
            // A switch during the request discards the result; setAccount has cleared the
            // operation, so finally leaves the new state's busy flag alone.
            if (generation != token || record?.token != current.token) return false
            // Throws if the server did not confirm this exact status, which reaches the error path
            // below.
            require(response.optBoolean("ok") && response.optString("status") == status)
            put(PresenceView.parse(JSONObject()
                .put("userId", current.userId)
                .put("status", response.getString("publicStatus"))
                .put("presencePreference", status)
                .put("revision", response.get("revision")), current.userId)
                ?: error("Invalid presence acknowledgement"))
            true
        } catch (c: CancellationException) { throw c } catch (e: Exception) {
            if (generation == token && record?.token == current.token)
                mutable.value = mutable.value.copy(error = "Status change was not confirmed. Try again.")
            false
        } finally { if (operation == marker) { operation = null; mutable.value = mutable.value.copy(busy = false) } }
    }
}
