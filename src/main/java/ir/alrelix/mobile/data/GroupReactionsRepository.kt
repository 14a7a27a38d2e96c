/*
 * Keeps a cache of message reactions for one session and group, and publishes it as a StateFlow
 * snapshot. bind sets that scope and the set of message ids that may hold rows. refresh loads
 * reaction summaries in batches, receive merges pushed rows, and react reloads one message before
 * posting a toggle. The generation, request, mutation ticket and sequence counters let late
 * network results be dropped after the scope changes, after a newer refresh or react starts, or
 * after a newer update for the same message. Nothing loads until bind has set a scope, because
 * boundary starts null.
 */
package ir.alrelix.mobile.data

import ir.alrelix.mobile.model.GroupMessage
import ir.alrelix.mobile.model.MessageReaction
import ir.alrelix.mobile.model.PostFields
import ir.alrelix.mobile.network.ApiFailure
import ir.alrelix.mobile.network.NativeApi
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

class GroupReactionsRepository(private val api: NativeApi) {
    private data class Boundary(val token: String, val userId: String, val groupId: String)
    private val mutable = MutableStateFlow(GroupReactionSnapshot())
    val state: StateFlow<GroupReactionSnapshot> = mutable.asStateFlow()
    private var boundary: Boundary? = null
    private var allowed = emptySet<String>()
    /**
     * Maps a message id to the sequence value of its last applied update. It is compared with the
     * sequence value captured before a fetch.
     */
    private val revisions = LinkedHashMap<String, Long>()
    /**
     * Ticket of the react call in progress. While it is non-null, every further react is refused.
     */
    private var mutation: Long? = null
    private var mutationSequence = 0L
    private var request = 0L
    private var generation = 0L
    private var sequence = 0L

    fun bind(
        record: SessionRecord?,
        group: String?,
        messages: List<GroupMessage>,
        available: Boolean
    ): Boolean {
        // Scope stays null without a session record, when the feature is unavailable, or when the
        // group id fails validation.
        val scope = if (record == null || !available || !PostFields.validId(group.orEmpty())) {
            null
        } else Boundary(record.token, record.userId, group!!)
        // A different session or group invalidates every pending request and cached row.
        if (scope != boundary) {
            generation += 1; request += 1; boundary = scope; allowed = emptySet(); revisions.clear()
            sequence = 0; mutation = null; mutable.value = GroupReactionSnapshot()
        }
        // Only visible messages of the bound group count, and at most the first 500 in list order.
        val ids = if (scope == null) emptySet() else messages.asSequence()
            .filter { it.groupId == scope.groupId && !it.suppressed }.map { it.id }.take(500).toSet()
        // Reports true only when a new id appears. For example, allowed {a,b} and ids {b,c} gives
        // true and drops a's rows, while ids {b} alone gives false.
        val changed = ids.any { it !in allowed }; allowed = ids; revisions.keys.retainAll(ids)
        // Clearing the lock makes the pending react fail its mutation == ticket checks, so its
        // late result is ignored.
        if (mutable.value.reacting !in allowed) mutation = null
        mutable.value = mutable.value.copy(
            reactions = mutable.value.reactions.filterKeys { it in allowed },
            reacting = mutable.value.reacting?.takeIf { it in allowed })
        return changed
    }

    /**
     * True only while the same bind generation and scope are live, and, when an id is given, while
     * that message is still allowed.
     */
    private fun current(owner: Long, scope: Boundary?, id: String? = null) =
        owner == generation && scope == boundary && (id == null || id in allowed)

    private fun apply(id: String, rows: List<MessageReaction>, before: Long) {
        // Rows fetched before a newer update for the same message are stale.
        if (id !in allowed || (revisions[id] ?: 0L) > before) return
        // For example, rows fetched with before = 3 are skipped if revisions[id] is already 4.
        revisions[id] = ++sequence; mutable.value = mutable.value.copy(reactions = mutable.value.reactions + (id to rows))
    }

    fun receive(value: JSONObject): Boolean {
        val id = value.optString("messageId"); if (boundary == null || id !in allowed) return false
        val rows = runCatching { MessageReaction.parse(value.getJSONArray("reactions")) }.getOrNull() ?: return false
        // Passing the current sequence as before lets pushed rows replace every earlier update for
        // that message.
        apply(id, rows, sequence); return true
    }

    private suspend fun summaries(scope: Boundary, ids: List<String>): JSONObject {
        val path = "/api/message-reactions?ids=" + URLEncoder.encode(ids.joinToString(","), "UTF-8")
        val reactions = api.request("GET", path, scope.token).requireSuccess().getJSONObject("reactions")
        // If the server returns an id that was not requested, this throws, and callers handle it
        // as a failed load.
        require(reactions.keys().asSequence().all { it in ids }); return reactions
    }

    suspend fun refresh() {
        val scope = boundary ?: return; val ids = allowed.toList(); if (ids.isEmpty()) return
        // A later refresh or scope change bumps request or generation, so this loop stops at its
        // next check.
        val owner = generation; val ticket = ++request
        mutable.value = mutable.value.copy(error = null)
        try {
            // For example, 250 ids become requests of 100, 100 and 50.
            for (chunk in ids.chunked(100)) {
                if (!current(owner, scope) || ticket != request) return
                // Capturing before ahead of the request means pushed rows that arrive meanwhile
                // win over this batch.
                val before = sequence; val reactions = summaries(scope, chunk)
                // Ids that the response omits are stored as having no reactions.
                val loaded = chunk.associateWith { id -> if (reactions.has(id)) MessageReaction.parse(reactions.getJSONArray(id)) else emptyList() }
                if (!current(owner, scope) || ticket != request) return
                loaded.forEach { (id, rows) -> apply(id, rows, before) }
            }
            if (current(owner, scope) && ticket == request)
                mutable.value = mutable.value.copy(available = true, error = null)
        } catch (fault: CancellationException) { throw fault } catch (error: Exception) {
            // A 404 marks reactions unavailable, and react then refuses until a later refresh
            // succeeds.
            val missing = error is ApiFailure && error.status == 404
            if (current(owner, scope) && ticket == request) mutable.value = mutable.value.copy(
                available = !missing,
                error = if (missing) "Reactions are unavailable for this group."
                else "Reactions could not refresh. Try again."
            )
        }
    }

    suspend fun react(id: String, emoji: String, wanted: Boolean): Boolean {
        val scope = boundary ?: return false
        if (id !in allowed || emoji !in MessageReaction.choices || mutation != null || !mutable.value.available) return false
        val owner = generation; val ticket = ++mutationSequence; mutation = ticket
        mutable.value = mutable.value.copy(reacting = id, error = null); var before = sequence
        return try {
            // Reload the message first so the toggle only posts when the state differs.
            val loaded = summaries(scope, listOf(id)); require(loaded.has(id))
            val rows = MessageReaction.parse(loaded.getJSONArray(id))
            if (!current(owner, scope, id) || mutation != ticket) return false
            apply(id, rows, before)
            // If the reloaded state already matches, no POST is sent. Resetting before lets only
            // updates after the reload override the POST result.
            if (reacted(id, emoji) == wanted) return true; before = sequence
            val response = api.request(
                "POST", "/api/message-reactions/$id", scope.token,
                JSONObject().put("emoji", emoji), false)
            val result = MessageReaction.parse(response.requireSuccess().getJSONArray("reactions"))
            if (!current(owner, scope, id) || mutation != ticket) return false
            apply(id, result, before)
            // This is false when the returned rows still disagree with wanted, for example when
            // another device toggled the reaction in between.
            val confirmed = reacted(id, emoji) == wanted
            if (!confirmed) mutable.value = mutable.value.copy(error =
                "The reaction changed on another device. Refresh to review it.")
            confirmed
        } catch (fault: CancellationException) { throw fault } catch (error: Exception) {
            // The finally block releases the lock and the reacting marker only if this call still
            // owns the ticket.
            if (current(owner, scope, id) && mutation == ticket) mutable.value = mutable.value.copy(
                error = "Reaction not confirmed. Refresh before retrying.")
            false
        } finally { if (mutation == ticket) { mutation = null; mutable.value = mutable.value.copy(reacting = null) } }
    }

    /**
     * Checks the cached rows for the signed-in user's own entry of that emoji.
     */
    private fun reacted(id: String, emoji: String) =
        mutable.value.reactions[id].orEmpty().any { it.emoji == emoji && it.mine }
}
