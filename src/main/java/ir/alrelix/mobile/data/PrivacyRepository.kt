/*
 * Keeps the signed-in account's privacy settings (presence audience and profile-history
 * preferences) in a state flow, filled by load from two endpoints and updated by three change
 * requests. setAccount replaces the session and bumps generation, so every load or change compares
 * its captured ticket and record against the active session before writing results. Changes run
 * one at a time through change, which refuses while a load runs, before settings are loaded, or
 * once reviewRequired is set; a successful load replaces the whole snapshot. Account switches and
 * changes also bump loadRevision, so results from an earlier load are dropped.
 */
package ir.alrelix.mobile.data

import ir.alrelix.mobile.model.Audience
import ir.alrelix.mobile.model.HistoryPreferences
import ir.alrelix.mobile.network.NativeApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

class PrivacyRepository(private val api: NativeApi) {
    private val mutable = MutableStateFlow(PrivacySnapshot())
    val state: StateFlow<PrivacySnapshot> = mutable.asStateFlow()
    private var session: SessionRecord? = null
    private var generation = 0L
    private var loadRevision = 0L
    /**
     * Non-null while a change runs, holding that change's owner marker; load and change both
     * refuse to start while it is set.
     */
    private var operation: Any? = null

    fun setAccount(next: SessionRecord?) {
        // Same token and user: only the record is swapped, keeping generation so running work
        // stays valid.
        if (
            next?.token == session?.token &&
            next?.userId == session?.userId
        ) {
            session = next
            return
        }
        session = next
        // Invalidates tickets held by running calls; clearing operation lets the new account start
        // a change at once, and the old change's finally then no longer matches its owner.
        generation++
        loadRevision++
        operation = null
        mutable.value = PrivacySnapshot()
    }

    // True while the account captured at the given generation is still the active one.
    private fun current(ticket: Long, record: SessionRecord) = generation == ticket &&
        session?.token == record.token &&
        session?.userId == record.userId

    suspend fun load(expectedToken: String) {
        val record = session?.takeIf { it.token == expectedToken } ?: return
        // Only one load at a time, and never during a change.
        if (operation != null || mutable.value.loading) return
        val ticket = generation
        // A newer load or change bumps this, so stale results are dropped.
        val revision = ++loadRevision
        mutable.value = mutable.value.copy(
            loading = true,
            error = null,
            saved = false,
        )
        try {
            val account = api.request(
                "GET", "/api/profile/account", record.token
            ).requireSuccess().getJSONObject("account")
            // A response for a different user throws here and is reported through the error branch
            // below instead of being stored.
            require(account.optString("userId") == record.userId)
            val audience = Audience.parse(
                account.opt("presenceVisibility")
            )
            val preferences = HistoryPreferences.parse(
                api.request(
                    "GET",
                    "/api/profile-history/preferences",
                    record.token,
                ).requireSuccess().getJSONObject("preferences")
            )
            // Results are kept only if neither the account nor the load revision moved while both
            // requests were awaited.
            if (current(ticket, record) && revision == loadRevision) {
                mutable.value = PrivacySnapshot(
                    audience = audience,
                    history = preferences,
                    saved = true,
                )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (current(ticket, record) && revision == loadRevision) {
                mutable.value = mutable.value.copy(
                    reviewRequired = true,
                    error = "Privacy settings could not be loaded. Reload before changing them.",
                )
            }
        } finally {
            // Otherwise the snapshot belongs to a newer account or revision and is left untouched.
            if (current(ticket, record) && revision == loadRevision) {
                mutable.value = mutable.value.copy(loading = false)
            }
        }
    }

    /**
     * Returns true only when the action finishes, the account is unchanged and no error was
     * recorded; a 409 branch returns normally but sets an error, so it yields false.
     */
    private suspend fun change(
        expectedToken: String,
        action: suspend (SessionRecord, Long) -> Unit,
    ): Boolean {
        val record = session ?: return false
        if (record.token != expectedToken) return false
        // reviewRequired blocks every change until a reload replaces the snapshot, so edits are
        // never made against settings the server may no longer hold.
        if (
            operation != null ||
            mutable.value.loading ||
            mutable.value.reviewRequired ||
            mutable.value.audience == null ||
            mutable.value.history == null
        ) {
            return false
        }
        // Identity marker so only this change clears the saving state.
        val owner = Any()
        operation = owner
        val ticket = generation
        loadRevision++
        mutable.value = mutable.value.copy(
            busy = true,
            error = null,
            saved = false,
        )
        return try {
            action(record, ticket)
            current(ticket, record) && mutable.value.error == null
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A failed request or check leaves the server state unknown, so the user is told to
            // reload and further changes are blocked.
            if (current(ticket, record)) {
                mutable.value = mutable.value.copy(
                    reviewRequired = true,
                    error = "The privacy change was not confirmed. Reload to check the saved setting.",
                )
            }
            false
        } finally {
            // After an account switch operation no longer holds this owner, so busy on the new
            // account's snapshot is not cleared by this stale change.
            if (operation === owner) {
                operation = null
                mutable.value = mutable.value.copy(busy = false)
            }
        }
    }

    suspend fun audience(
        next: Audience,
        token: String,
    ): Boolean = change(token) { record, ticket ->
        val request = JSONObject().put(
            "visibility", next.wire
        )
        // The server must answer ok and echo the requested visibility, otherwise require throws
        // and change marks the snapshot for review.
        api.request(
            "PUT", "/api/presence/privacy", record.token, request
        ).requireSuccess().also { result ->
            require(result.opt("ok") == true)
            require(
                Audience.parse(result.opt("visibility")) == next
            )
        }
        // Skips the follow-up request when the account changed after the PUT.
        if (!current(ticket, record)) return@change
        // History preferences are fetched again after the audience change and stored together with
        // it.
        val preferences = HistoryPreferences.parse(
            api.request(
                "GET",
                "/api/profile-history/preferences",
                record.token,
            ).requireSuccess().getJSONObject("preferences")
        )
        if (current(ticket, record)) {
            mutable.value = mutable.value.copy(
                audience = next,
                history = preferences,
                saved = true,
            )
        }
    }

    suspend fun history(
        tracking: Boolean,
        visibility: Audience,
        token: String,
    ): Boolean = change(token) { record, ticket ->
        val before = mutable.value.history!!
        val request = JSONObject()
            .put("tracking", tracking)
            .put("visibility", visibility.wire)
            .put("expectedRevision", before.revision)
        val result = api.request(
            "PUT",
            "/api/profile-history/preferences",
            record.token,
            request,
        )
        if (result.status == 409) {
            if (current(ticket, record)) {
                mutable.value = mutable.value.copy(
                    reviewRequired = true,
                    error = "Settings changed on another device. Reload and review them before trying again.",
                )
            }
            return@change
        }
        val after = HistoryPreferences.parse(
            result.requireSuccess().getJSONObject("preferences")
        )
        // The reply must echo both values and advance the revision, e.g. before revision 4 needs
        // after revision 5 or more; otherwise require throws.
        require(
            after.tracking == tracking &&
                after.visibility == visibility &&
                after.revision > before.revision
        )
        if (current(ticket, record)) {
            mutable.value = mutable.value.copy(
                history = after,
                saved = true,
            )
        }
    }

    suspend fun clearHistory(
        expectedRevision: Long,
        token: String,
    ): Boolean = change(token) { record, ticket ->
        val history = mutable.value.history!!
        // Throws if the caller's revision differs from the loaded one; change then sets
        // reviewRequired.
        check(history.revision == expectedRevision)
        val request = JSONObject()
            .put("confirmation", "CLEAR")
            .put("expectedRevision", expectedRevision)
        val result = api.request(
            "POST", "/api/profile-history/clear", record.token, request
        )
        if (result.status == 409) {
            if (current(ticket, record)) {
                mutable.value = mutable.value.copy(
                    reviewRequired = true,
                    error = "History changed on another device. Reload before clearing it.",
                )
            }
            return@change
        }
        val response = result.requireSuccess()
        require(response.opt("ok") == true)
        val preferences = HistoryPreferences.parse(
            response.getJSONObject("preferences")
        )
        // A successful clear must advance the revision past the one sent.
        require(preferences.revision > expectedRevision)
        if (current(ticket, record)) {
            mutable.value = mutable.value.copy(
                history = preferences,
                saved = true,
            )
        }
    }
}
