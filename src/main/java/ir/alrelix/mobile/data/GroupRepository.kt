/*
 * Holds the group-messaging state for one signed-in account and publishes it as a StateFlow of
 * GroupSnapshot, which every method updates by copying. refresh and create maintain the group
 * list. open and close select a single group, and load fetches its messages page by page. receive
 * merges pushed messages into the open group, while send, remove, markRead and leave act on that
 * group and do nothing until open has set a target. Before each network call a method captures the
 * counters generation (account), selection (opened group) and listGeneration or loadGeneration
 * (request), then compares them afterwards, so a response that arrives after the account, group or
 * request has been superseded is dropped.
 */
package ir.alrelix.mobile.data

import ir.alrelix.mobile.model.GroupMessage
import ir.alrelix.mobile.model.MessageGroup
import ir.alrelix.mobile.model.PostFields
import ir.alrelix.mobile.network.ApiFailure
import ir.alrelix.mobile.network.NativeApi
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * readChanged runs only after the server acknowledges a read mark and the account and group are
 * still the ones that were selected.
 */
class GroupRepository(
    private val api: NativeApi,
    private val readChanged: () -> Unit = {},
) {
    private val mutable = MutableStateFlow(GroupSnapshot())
    val state: StateFlow<GroupSnapshot> = mutable.asStateFlow()
    private var session: SessionRecord? = null
    // Incremented only when the account token changes.
    private var generation = 0L
    // Incremented by open, close and account switches, so results for a previously opened group
    // can be recognised and ignored.
    private var selection = 0L
    private var listGeneration = 0L
    private var loadGeneration = 0L
    private var target: String? = null
    private var cursor: String? = null
    // Group id, trimmed text and client id of the last unconfirmed send, kept so that retrying the
    // same text reuses the same client id.
    private var pending: Triple<String, String, String>? = null
    // The generation and selection of the send in flight; while it is non-null, send refuses to
    // start another.
    private var sendTicket: Pair<Long, Long>? = null
    // Generation, selection and message timestamp of the read mark last sent, used to skip
    // duplicate requests.
    private var readTicket: Triple<Long, Long, Long>? = null
    // Ids deleted here; merge filters them out so that a later page or push cannot bring them
    // back. Insertion order lets the oldest be evicted first.
    private val removed = LinkedHashSet<String>()
    // Live messages keyed by id, tagged with the event sequence they arrived at.
    private val live = linkedMapOf<String, Pair<Long, GroupMessage>>()
    // Counts received live messages so that load can tell which ones arrived while its request was
    // running.
    private var eventSequence = 0L

    fun setAccount(record: SessionRecord?) {
        // The same token means the same account, so only the record is replaced and in-flight work
        // carries on; when both tokens are null this changes nothing else either.
        if (session?.token == record?.token) { session = record; return }
        // Bumping every counter makes all pending responses from the previous account stale.
        generation++; selection++; listGeneration++; loadGeneration++
        session = record; target = null; cursor = null; pending = null; sendTicket = null; readTicket = null
        removed.clear(); live.clear(); eventSequence = 0L
        mutable.value = GroupSnapshot()
    }

    suspend fun refresh() {
        val account = session ?: return
        val token = generation
        val ticket = ++listGeneration
        mutable.value = mutable.value.copy(listing = true, listError = null)
        try {
            val array = api.request("GET", "/api/message-groups", account.token).requireSuccess()
                .getJSONArray("groups")
            if (array.length() > 1_000) error("invalid response")
            val groups = (0 until array.length()).map { MessageGroup.parse(array.getJSONObject(it)) }
            // The whole list is rejected if any group does not include the signed-in user.
            groups.forEach { if (it.members.none { member -> member.id == account.userId }) error("invalid") }
            // Only the newest refresh for the same account writes the list; an older one that
            // finishes later is discarded.
            if (token == generation && ticket == listGeneration) {
                mutable.value = mutable.value.copy(listing = false, groups = groups)
            }
        } catch (error: CancellationException) { throw error } catch (_: Exception) {
            if (token == generation && ticket == listGeneration) mutable.value = mutable.value.copy(
                listing = false,
                listError = "Groups could not be loaded. Try again.",
            )
        }
    }

    suspend fun create(name: String, members: List<String>): String? {
        val account = session ?: return null
        val groupName = name.trim()
        // Duplicates and the caller are dropped, e.g. ["a","a","me","b"] becomes ["a","b"], which
        // meets the 2..19 range; with the creator the group has 3..20 members.
        val ids = members.distinct().filter { it != account.userId }
        // The creating flag blocks a second create while one is in flight.
        if (mutable.value.creating || groupName.length !in 1..60 || ids.size !in 2..19 || ids.any { !PostFields.validId(it) }) return null
        val owner = generation
        mutable.value = mutable.value.copy(creating = true, error = null)
        var created: String? = null
        try {
            val body = JSONObject().put("name", groupName).put("memberIds", JSONArray(ids))
            val response = api.request("POST", "/api/message-groups", account.token, body).requireSuccess()
            val group = MessageGroup.parse(response.getJSONObject("group"))
            // The server must make the caller the owner and return exactly the requested members
            // plus the caller.
            if (group.owner != account.userId || group.members.map { it.id }.toSet() != (ids + account.userId).toSet()) error("invalid")
            if (owner == generation) {
                created = group.id
                // The new group goes first, replacing any entry with the same id.
                mutable.value = mutable.value.copy(groups = listOf(group) + mutable.value.groups.filterNot { it.id == group.id })
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            if (owner == generation) mutable.value = mutable.value.copy(error = "Group creation was not confirmed. Refresh groups before retrying.")
        } finally {
            if (owner == generation) mutable.value = mutable.value.copy(creating = false)
        }
        return created
    }

    suspend fun open(id: String) {
        // Throws IllegalArgumentException for a malformed id before any state is touched.
        require(PostFields.validId(id))
        // These bumps make any in-flight load, send or remove for the previous group stale.
        selection++; loadGeneration++
        target = id; cursor = null; pending = null; sendTicket = null; readTicket = null
        removed.clear(); live.clear()
        // The list entry, if any, is shown at once until load returns the server copy.
        val known = mutable.value.groups.firstOrNull { it.id == id }
        mutable.value = mutable.value.copy(
            current = known,
            messages = emptyList(),
            loading = false,
            busy = false,
            hasMore = false,
            query = "",
            unavailable = false,
            error = null,
        )
        load()
    }

    fun close() {
        selection++; loadGeneration++
        target = null; cursor = null; pending = null; sendTicket = null; readTicket = null
        removed.clear(); live.clear()
        mutable.value = mutable.value.copy(current = null, messages = emptyList(), loading = false, busy = false, hasMore = false, query = "", unavailable = false, error = null)
    }

    // Drops deleted ids, removes duplicates by id (the later occurrence in the input wins), sorts
    // by timestamp then id, and keeps the 500 newest.
    private fun merge(messages: List<GroupMessage>) = messages
        .filter { it.id !in removed }
        .associateBy { it.id }
        .values
        .sortedWith(compareBy<GroupMessage> { it.at }.thenBy { it.id })
        .takeLast(500)

    suspend fun load(older: Boolean = false, query: String = mutable.value.query) {
        val account = session ?: return
        val active = target ?: return
        val cleaned = query.trim().take(100)
        // An older page is fetched only when a cursor exists, more pages are reported and fewer
        // than 500 messages are held, matching the cap in merge.
        if (older && (mutable.value.loading || !mutable.value.hasMore || cursor == null || mutable.value.messages.size >= 500)) return
        // A null before means a first page, which replaces the list instead of extending it.
        val before = if (older) cursor else null
        val token = generation
        val scope = selection
        val ticket = ++loadGeneration
        // Live messages with a sequence above this value arrived during this request.
        val liveStart = eventSequence
        mutable.value = mutable.value.copy(loading = true, query = cleaned, error = null)
        try {
            val encoded = URLEncoder.encode(cleaned, "UTF-8")
            val beforeQuery = before?.let { "&before=${URLEncoder.encode(it, "UTF-8")}" }.orEmpty()
            val response = api.request("GET", "/api/message-groups/$active?q=$encoded$beforeQuery", account.token).requireSuccess()
            val group = MessageGroup.parse(response.getJSONObject("group"))
            // The response must describe the requested group and still include the caller as a
            // member.
            if (group.id != active || group.members.none { it.id == account.userId }) error("invalid")
            val array = response.getJSONArray("messages")
            if (array.length() > 50) error("invalid")
            val loaded = (0 until array.length()).map { GroupMessage.parse(array.getJSONObject(it)) }
            loaded.forEach { if (it.groupId != active) error("invalid") }
            // The staleness check comes after parsing but before cursor or state change, so a
            // superseded request leaves no trace.
            if (token != generation || scope != selection || ticket != loadGeneration) return
            val next = response.opt("nextBefore") as? String
            // A blank cursor, one over 200 characters, or one equal to the cursor just used (which
            // would fetch the same page again) becomes null, and hasMore then turns false.
            cursor = next?.takeIf { it.isNotBlank() && it.length <= 200 && it != before }
            // Keep live messages that arrived while this page was in flight.
            val buffered = live.filterValues { it.first > liveStart }.values.map { it.second }
                .filter { cleaned.isEmpty() || it.text.contains(cleaned, ignoreCase = true) }
            // Buffered messages are filtered by the query in the same way receive does. For
            // example, with liveStart 4 and live entries at sequences 3 and 5, only the entry at 5
            // is added, because the entry at 3 existed before the request started.
            mutable.value = mutable.value.copy(
                current = group,
                loading = false,
                unavailable = false,
                hasMore = response.optBoolean("hasMore") && cursor != null,
                messages = merge((if (before == null) emptyList() else mutable.value.messages) + loaded + buffered),
            )
        } catch (error: CancellationException) {
            // loading is cleared only if this is still the latest load.
            if (token == generation && scope == selection && ticket == loadGeneration) mutable.value = mutable.value.copy(loading = false)
            throw error
        } catch (error: Exception) {
            if (token == generation && scope == selection && ticket == loadGeneration) {
                // Only a 403 or 404 API failure marks the group unavailable; any other error keeps
                // the current messages and reports a retryable error.
                val unavailable = error is ApiFailure && error.status in setOf(403, 404)
                if (unavailable) {
                    removed.clear(); live.clear(); pending = null; cursor = null
                    // Prevents any other load that is still running from repopulating the
                    // unavailable group.
                    loadGeneration++
                }
                mutable.value = mutable.value.copy(
                    loading = false,
                    unavailable = unavailable,
                    current = if (unavailable) null else mutable.value.current,
                    messages = if (unavailable) emptyList() else mutable.value.messages,
                    hasMore = if (unavailable) false else mutable.value.hasMore,
                    error = if (unavailable) "This group is no longer available." else "Messages could not be loaded. Try again.",
                )
            }
        }
    }

    fun receive(value: JSONObject) {
        if (session == null) return
        // Malformed payloads are ignored silently.
        val message = runCatching { GroupMessage.parse(value) }.getOrNull() ?: return
        // Only messages for the open, available group are accepted.
        if (message.groupId != target || mutable.value.unavailable) return
        // The message is stored in live even if the current query hides it, so a load in flight
        // can still include it.
        eventSequence += 1; live[message.id] = eventSequence to message
        // Re-inserting an existing id keeps its original position, so the entries evicted are the
        // ones first inserted.
        while (live.size > 500) live.remove(live.keys.first())
        if (mutable.value.query.isNotEmpty() && !message.text.contains(mutable.value.query, ignoreCase = true)) return
        mutable.value = mutable.value.copy(messages = merge(mutable.value.messages + message))
    }

    // For the open group, clears the messages, cursor and read mark, makes running loads stale and
    // marks the group unavailable; for any other id it does nothing and returns false.
    fun changed(id: String): Boolean {
        if (id != target) return false
        loadGeneration++
        live.clear(); cursor = null; readTicket = null
        mutable.value = mutable.value.copy(loading = false, messages = emptyList(), hasMore = false, unavailable = true)
        return true
    }

    suspend fun send(text: String): Boolean {
        val account = session ?: return false
        val active = target ?: return false
        val message = text.trim()
        // Empty or over-4000-character text, an unavailable or unloaded group, or a busy state all
        // refuse the send.
        if (message.isEmpty() || message.length > 4_000 || mutable.value.unavailable || mutable.value.current == null || mutable.value.busy || sendTicket != null) return false
        val token = generation
        val scope = selection
        val ticket = token to scope
        sendTicket = ticket
        mutable.value = mutable.value.copy(busy = true, error = null)
        // Retrying identical text in the same group reuses the client id; changed text gets a new
        // UUID, which replaces pending.
        val attempt = pending?.takeIf { it.first == active && it.second == message } ?: Triple(active, message, UUID.randomUUID().toString()).also { pending = it }
        var stored = false
        try {
            val body = JSONObject().put("text", message).put("clientId", attempt.third)
            val response = api.request("POST", "/api/message-groups/$active/messages", account.token, body).requireSuccess()
            val confirmed = GroupMessage.parse(response.getJSONObject("message"))
            // The confirmation must belong to this group and author and echo the client id that
            // was sent.
            if (confirmed.groupId != active || confirmed.author.id != account.userId || confirmed.clientId != attempt.third) error("invalid")
            // The confirmed message goes through receive, so it is recorded in live and merged
            // like a push; if the push also arrives, the two collapse by id.
            if (token == generation && scope == selection) { receive(response.getJSONObject("message")); pending = null; stored = true }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            if (token == generation && scope == selection) mutable.value = mutable.value.copy(error = "Message not confirmed. Your draft was kept.")
        } finally {
            // open and setAccount clear sendTicket, so a newer send may own it; busy is then left
            // for that send to clear.
            if (sendTicket == ticket) { sendTicket = null; mutable.value = mutable.value.copy(busy = false) }
        }
        return stored
    }

    suspend fun remove(id: String): Boolean {
        val account = session ?: return false
        val active = target ?: return false
        // Only a loaded, non-suppressed message written by the caller can be deleted, and not
        // while another action is busy.
        if (mutable.value.busy || mutable.value.messages.none { it.id == id && it.author.id == account.userId && !it.suppressed }) return false
        val token = generation
        val scope = selection
        mutable.value = mutable.value.copy(busy = true, error = null)
        var deleted = false
        try {
            api.request("DELETE", "/api/message-groups/$active/messages/$id", account.token).requireSuccess()
            if (token == generation && scope == selection) {
                removed += id
                // Capped at 500, evicting the oldest recorded id first.
                while (removed.size > 500) removed.remove(removed.first())
                live.remove(id)
                mutable.value = mutable.value.copy(messages = mutable.value.messages.filterNot { it.id == id })
                deleted = true
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            if (token == generation && scope == selection) mutable.value = mutable.value.copy(error = "Deletion was not confirmed. Refresh before retrying.")
        } finally {
            if (token == generation && scope == selection) mutable.value = mutable.value.copy(busy = false)
        }
        return deleted
    }

    suspend fun markRead() {
        val account = session ?: return
        val active = target ?: return
        // The last message is not the newest overall while a search or load is active, so no read
        // mark is sent then.
        if (mutable.value.loading || mutable.value.unavailable || mutable.value.query.isNotEmpty()) return
        val latest = mutable.value.messages.lastOrNull()?.at ?: return
        val ticket = Triple(generation, selection, latest)
        // The same account, group and timestamp are not posted twice.
        if (readTicket == ticket) return
        readTicket = ticket
        try {
            val body = JSONObject().put("readAt", latest)
            api.request("POST", "/api/message-groups/$active/read", account.token, body).requireSuccess()
                .also { if (!it.optBoolean("ok")) error("invalid") }
            if (ticket.first == generation && ticket.second == selection) {
                mutable.value = mutable.value.copy(groups = mutable.value.groups.map { current -> if (current.id == active) current.copy(unread = 0) else current })
                readChanged()
            }
        } catch (error: CancellationException) {
            // Clearing the ticket lets a later call retry the same read mark.
            if (readTicket == ticket) readTicket = null
            throw error
        } catch (_: Exception) {
            if (readTicket == ticket) readTicket = null
        }
    }

    suspend fun leave(): Boolean {
        val account = session ?: return false
        val active = target ?: return false
        if (mutable.value.busy) return false
        val token = generation
        val scope = selection
        mutable.value = mutable.value.copy(busy = true, error = null)
        var left = false
        try {
            api.request("POST", "/api/message-groups/$active/leave", account.token).requireSuccess()
            if (token == generation && scope == selection) {
                // close resets the selection first; the group is then dropped from the list.
                close()
                mutable.value = mutable.value.copy(groups = mutable.value.groups.filterNot { it.id == active })
                left = true
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            if (token == generation && scope == selection) mutable.value = mutable.value.copy(error = "Leaving was not confirmed. Try again.")
        } finally {
            if (token == generation && scope == selection) mutable.value = mutable.value.copy(busy = false)
        }
        return left
    }
}
