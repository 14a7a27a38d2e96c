/*
 * Holds the state of one opened post and its replies, loads it from the feed API, and carries out
 * per-post actions: reactions, saving, editing, deleting, reporting, preferences and replies.
 * Before each network call the code records the session token, the generation counter and the
 * `access()` value. If any of them changed by the time the call returns, `current` makes the late
 * result be ignored, so an account switch or `invalidate` makes pending replies harmless.
 * `readGeneration` separately discards stale loads once a newer read or a local write has replaced
 * their data. Most actions go through `mutate`, which allows one running operation per post id,
 * publishes the busy ids, applies the returned patch and reports it as an `AccountEvent` through
 * `changed`.
 */
package ir.alrelix.mobile.data

import ir.alrelix.mobile.model.PostCard
import ir.alrelix.mobile.model.PostChanges
import ir.alrelix.mobile.model.PostFields
import ir.alrelix.mobile.model.SendLedger
import ir.alrelix.mobile.network.ApiFailure
import ir.alrelix.mobile.network.NativeApi
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * `changed` receives every event this repository emits. `access` supplies a revision that must
 * stay equal during a call for its result to count; with the default of 0, only the token and the
 * generation matter.
 */
class PostRepository(
    private val api: NativeApi,
    private val changed: (AccountEvent) -> Unit = {},
    private val access: () -> Long = { 0 },
) {
    private val mutable = MutableStateFlow(PostSnapshot())
    val state: StateFlow<PostSnapshot> = mutable.asStateFlow()
    // Maps a post id to an identity object owned by the running operation. `mutate` frees an id
    // only while it still holds its own object, so an operation that finishes after `invalidate`
    // cannot free an id taken by a newer operation.
    private val operations = mutableMapOf<String, Any>()
    // Ids of replies deleted in this session, filtered out by `mergeReplies` so a later page that
    // still lists them cannot bring them back. It is capped at 512 in `deleteReply` and cleared on
    // every fresh load.
    private val removedReplies = linkedSetOf<String>()
    private val ledger = SendLedger()
    private val changes = PostChanges()
    private var record: SessionRecord? = null
    // Advances only in `invalidate`, while `readGeneration` also advances on every load and on
    // local writes that supersede a pending load.
    private var generation = 0L
    private var observedAccess = access()
    private var readGeneration = 0L
    private var selected: String? = null
    private var cursor: String? = null
    // Statuses treated as the post being gone rather than as a failed request.
    private val goneStatuses = setOf(401, 403, 404, 410)

    // Resets all state when the token differs, including null versus non-null, or when `access()`
    // moved since the last reset. The same token with an unchanged revision keeps the loaded post.
    fun setAccount(next: SessionRecord?) {
        val previous = record?.token
        record = next
        if (next?.token != previous || observedAccess != access()) invalidate()
    }

    // Both counters advance before anything is cleared, so every call still awaiting a response
    // fails its `current` or read check.
    fun invalidate() {
        generation++
        readGeneration++
        observedAccess = access()
        selected = null
        cursor = null
        operations.clear()
        removedReplies.clear()
        ledger.clear()
        changes.clear()
        mutable.value = PostSnapshot()
    }

    private fun current(token: String, ticket: Long, revision: Long): Boolean =
        record?.token == token && generation == ticket && access() == revision

    private fun emit(owned: SessionRecord, name: String, data: JSONObject) {
        changed(AccountEvent(owned.userId, owned.token, name, data))
    }

    // Each incoming reply must have a valid id, belong to `postId` and have a valid user id;
    // otherwise `require` throws and the caller treats it as a failure. `associateBy` keeps the
    // last entry for a duplicate id, so an incoming copy replaces the old one. The list is then
    // sorted by creation time, with the id breaking ties, and only the newest 200 are kept. For
    // example, 190 old plus 20 new distinct replies gives 210, and the 10 oldest are dropped.
    private fun mergeReplies(
        old: List<JSONObject>,
        next: List<JSONObject>,
        postId: String,
    ): List<JSONObject> {
        next.forEach {
            require(PostFields.validId(it.getString("id")) &&
                it.getString("postId") == postId &&
                PostFields.validId(it.getString("userId")))
        }
        return (old + next).filter { it.optString("id") !in removedReplies }
            .associateBy { it.getString("id") }.values
            .sortedWith(compareBy<JSONObject> { it.optLong("createdAt") }.thenBy { it.getString("id") })
            .takeLast(200)
    }

    suspend fun load(id: String, older: Boolean = false) {
        require(PostFields.validId(id))
        val owned = record ?: return
        val ticket = generation
        val revision = access()
        // A page of older replies is fetched only for the post already selected, with no load
        // running, a cursor saved and more replies reported.
        if (older && (selected != id || mutable.value.loading || cursor == null || !mutable.value.hasMoreReplies)) return
        // A fresh load clears the previous post before the request, so the old post is not shown
        // while the new one loads.
        if (!older) {
            selected = id
            cursor = null
            removedReplies.clear()
            mutable.value = mutable.value.copy(
                post = null,
                replies = emptyList(),
                hasMoreReplies = false,
                unavailable = false,
            )
        }
        val read = ++readGeneration
        val requestedCursor = if (older) cursor else null
        // Captured before the request and later passed to `changes.apply` together with the
        // fetched post. A null result from it is shown as an unavailable post.
        val mutationSequence = changes.sequence
        mutable.value = mutable.value.copy(loading = true, error = null)
        try {
            val suffix = requestedCursor?.let { "?replyCursor=${URLEncoder.encode(it, "UTF-8")}" }.orEmpty()
            val payload = api.request("GET", "/api/zandfeed/$id$suffix", owned.token).requireSuccess()
            // Drops the response if the session moved, a newer read started or another post was
            // selected meanwhile.
            if (!current(owned.token, ticket, revision) || read != readGeneration || selected != id) return
            val post = payload.getJSONObject("post")
            require(post.getString("id") == id)
            PostCard.parse(post)
            val incoming = payload.getJSONArray("replies")
            val replies = mergeReplies(
                if (older) mutable.value.replies else emptyList(),
                (0 until minOf(incoming.length(), 100)).map { incoming.getJSONObject(it) },
                id,
            )
            val nextCursor = payload.opt("nextReplyCursor") as? String
            // A cursor equal to the one just sent is discarded, so a server repeating its cursor
            // ends paging instead of loading the same page forever.
            cursor = nextCursor?.takeIf { it.isNotBlank() && it != requestedCursor }
            val updatedPost = changes.apply(post, mutationSequence)
            mutable.value = mutable.value.copy(
                post = updatedPost,
                replies = if (updatedPost == null) emptyList() else replies,
                loading = false,
                hasMoreReplies = updatedPost != null && cursor != null && replies.size < 200,
                unavailable = updatedPost == null,
            )
        } catch (caught: Exception) {
            if (caught is CancellationException) throw caught
            // Errors are shown only for the latest read of the current session.
            if (current(owned.token, ticket, revision) && read == readGeneration) {
                // A gone status clears the post and announces its removal; any other error keeps
                // whatever was already displayed.
                val unavailable = caught is ApiFailure && caught.status in goneStatuses
                mutable.value = mutable.value.copy(
                    post = if (unavailable) null else mutable.value.post,
                    replies = if (unavailable) emptyList() else mutable.value.replies,
                    loading = false,
                    error = if (unavailable) "This post is no longer available." else "Post could not be loaded. Try again.",
                    unavailable = unavailable,
                )
                if (unavailable) emit(owned, "post:removed", JSONObject().put("postId", id))
            }
        }
    }

    // The change is recorded even when another post is shown, and applied to the visible post only
    // if its id matches.
    fun patch(id: String, value: JSONObject) {
        changes.patch(id, value)
        val current = mutable.value.post ?: return
        if (current.optString("id") != id) return
        mutable.value = mutable.value.copy(post = PostFields.patch(current, value))
    }

    // Advancing `readGeneration` makes a pending load of this post discard its response instead of
    // showing the post again.
    fun remove(id: String) {
        changes.remove(id)
        if (selected == id) {
            readGeneration++
            mutable.value = mutable.value.copy(
                post = null,
                replies = emptyList(),
                loading = false,
                error = "This post is no longer available.",
                unavailable = true,
            )
        }
    }

    // Returns true only when `action` completes and the session is unchanged afterwards. `action`
    // gets a check function so it can stop before doing local work for a session that has moved
    // on.
    private suspend fun mutate(
        id: String,
        expectedToken: String,
        action: suspend (SessionRecord, () -> Boolean) -> JSONObject,
    ): Boolean {
        if (!PostFields.validId(id)) return false
        val owned = record ?: return false
        if (owned.token != expectedToken) return false
        val ticket = generation
        val revision = access()
        // A second action on the same post while one is running is refused at once instead of
        // being queued.
        if (operations.containsKey(id)) return false
        val token = Any()
        operations[id] = token
        mutable.value = mutable.value.copy(busy = operations.keys.toSet(), error = null)
        return try {
            val response = action(owned) { current(owned.token, ticket, revision) }
            if (!current(owned.token, ticket, revision)) return false
            // Any pending load of this post is invalidated, so its older data cannot overwrite the
            // patch applied next.
            if (selected == id) {
                readGeneration++
                mutable.value = mutable.value.copy(loading = false)
            }
            patch(id, response)
            // The event is built on a copy, so adding `postId` does not change the object that was
            // just patched in.
            val event = JSONObject(response.toString()).put("postId", id)
            emit(owned, "post:patch", event)
            true
        } catch (caught: Exception) {
            if (caught is CancellationException) throw caught
            // If the session changed, the failure is not shown; `invalidate` has already reset the
            // state.
            if (current(owned.token, ticket, revision)) {
                val unavailable = caught is ApiFailure && caught.status in goneStatuses
                mutable.value = mutable.value.copy(
                    error = if (unavailable) "This post is no longer available." else "Change not confirmed. Reload before trying again.",
                )
                if (unavailable) emit(owned, "post:removed", JSONObject().put("postId", id))
            }
            false
        } finally {
            if (operations[id] === token) {
                operations.remove(id)
                mutable.value = mutable.value.copy(busy = operations.keys.toSet())
            }
        }
    }

    // The server's current reactions are fetched first, because the POST body carries only the
    // emoji. The POST is sent only when the server state differs from `enabled`; otherwise the
    // fetched state is returned as the patch.
    suspend fun react(id: String, emoji: String, enabled: Boolean, expectedToken: String): Boolean {
        if (emoji !in PostFields.reactions) return false
        return mutate(id, expectedToken) { owned, current ->
            val post = api.request("GET", "/api/zandfeed/$id", owned.token).requireSuccess().getJSONObject("post")
            require(post.getString("id") == id)
            val state = PostFields.reactionPatch(post)
            // `check` throws when the session moved. `mutate` catches this and returns false
            // without showing an error.
            check(current())
            val reactions = state.getJSONArray("myReactions")
            val currentlyEnabled = (0 until reactions.length()).any { reactions.getString(it) == emoji }
            if (currentlyEnabled == enabled) return@mutate state
            val response = api.request("POST", "/api/zandfeed/$id/react", owned.token, JSONObject().put("emoji", emoji))
            PostFields.reactionPatch(response.requireSuccess())
        }
    }

    // The server's confirmed `enabled` value is stored in the post under `saved`.
    suspend fun save(id: String, enabled: Boolean, expectedToken: String): Boolean =
        mutate(id, expectedToken) { owned, _ ->
            val result = api.request("PUT", "/api/zandfeed/$id/save", owned.token, JSONObject().put("enabled", enabled)).requireSuccess()
            require(result.opt("enabled") is Boolean)
            JSONObject().put("saved", result.getBoolean("enabled"))
        }

    // The text is trimmed and limited to 1000 code points, not UTF-16 units. The returned post
    // must have the same id, belong to this user and have a version newer than the one sent.
    suspend fun edit(
        id: String,
        text: String,
        version: Long,
        expectedToken: String,
    ): Boolean {
        val clean = text.trim()
        if (version < 0 || clean.codePointCount(0, clean.length) > 1000) return false
        return mutate(id, expectedToken) { owned, current ->
            val post = api.request(
                "PATCH",
                "/api/zandfeed/$id",
                owned.token,
                JSONObject().put("text", clean).put("version", version),
            ).requireSuccess().getJSONObject("post")
            require(
                post.getString("id") == id &&
                    post.getString("userId") == owned.userId &&
                    post.optLong("version") > version,
            )
            PostCard.parse(post)
            check(current())
            val result = JSONObject().put("postId", id)
            // The update event is emitted here. `mutate` then applies an empty patch and emits a
            // `post:patch` that carries only the post id.
            emit(owned, "zandfeed:update_post", result.put("id", id))
            JSONObject()
        }
    }

    // The post is removed locally inside the action, before `mutate` applies its empty patch, so
    // the removed state stays in place.
    suspend fun delete(id: String, expectedToken: String): Boolean =
        mutate(id, expectedToken) { owned, current ->
            check(api.request("DELETE", "/api/zandfeed/$id", owned.token).requireSuccess().optBoolean("ok"))
            check(current())
            remove(id)
            emit(owned, "post:removed", JSONObject().put("postId", id))
            JSONObject()
        }

    suspend fun report(
        id: String,
        reason: String,
        details: String,
        expectedToken: String,
    ): Boolean {
        // `details` is not trimmed; its untrimmed length counts toward the 500 code point limit.
        if (reason !in setOf("spam", "harassment", "hate", "sexual", "violence", "other") ||
            details.codePointCount(0, details.length) > 500
        ) return false
        return mutate(id, expectedToken) { owned, _ ->
            val result = api.request(
                "POST",
                "/api/zandfeed/$id/report",
                owned.token,
                JSONObject().put("reason", reason).put("details", details),
            ).requireSuccess()
            check(result.optBoolean("ok"))
            JSONObject()
        }
    }

    suspend fun preference(
        id: String,
        action: String,
        enabled: Boolean,
        expectedToken: String,
    ): Boolean {
        // Unlike the other checks here, an unknown action throws `IllegalArgumentException` to the
        // caller instead of returning false.
        require(action in setOf("hide", "mute", "thread-mute"))
        return mutate(id, expectedToken) { owned, current ->
            val result = api.request("PUT", "/api/zandfeed/$id/$action", owned.token, JSONObject().put("enabled", enabled)).requireSuccess()
            require(result.optBoolean("ok") && result.opt("enabled") == enabled)
            check(current())
            // Only turning hide or mute on emits `post:hidden`; thread-mute and turning options
            // off emit only the patch from `mutate`.
            if (enabled && action in setOf("hide", "mute")) {
                emit(owned, "post:hidden", JSONObject().put("postId", id))
            }
            JSONObject()
        }
    }

    // This does not go through `mutate`, but it is refused while a `mutate` for the same post is
    // running and while another reply is being sent. The ledger attempt id is sent as `clientKey`.
    suspend fun reply(text: String, expectedToken: String): Boolean {
        val owned = record ?: return false
        if (owned.token != expectedToken) return false
        val post = mutable.value.post ?: return false
        val postId = post.getString("id")
        val clean = text.trim()
        if (mutable.value.replying || postId in operations || clean.isEmpty() || clean.codePointCount(0, clean.length) > 500) return false
        val ticket = generation
        val revision = access()
        val attempt = ledger.attempt(postId, "post", ticket, clean)
        mutable.value = mutable.value.copy(error = null, replying = true)
        return try {
            val payload = api.request(
                "POST",
                "/api/zandfeed/$postId/replies",
                owned.token,
                JSONObject().put("text", clean).put("clientKey", attempt.id),
            ).requireSuccess()
            // The reply is shown only if this post is still the selected one.
            if (!current(owned.token, ticket, revision) || selected != postId) return false
            val reply = payload.getJSONObject("reply")
            val replies = mergeReplies(mutable.value.replies, listOf(reply), postId)
            require(reply.getString("userId") == owned.userId)
            val replyCount = payload.getLong("replyCount")
            require(replyCount in 0..1_000_000)
            val updatedPost = mutable.value.post?.takeIf { it.optString("id") == postId } ?: return false
            // This stops a pending load from replacing the list with one that lacks the new reply.
            readGeneration++
            mutable.value = mutable.value.copy(
                post = PostFields.patch(updatedPost, JSONObject().put("replyCount", replyCount)),
                replies = replies,
                loading = false,
            )
            ledger.acknowledged(attempt.id)
            emit(owned, "post:patch", JSONObject().put("postId", postId).put("replyCount", replyCount))
            true
        } catch (caught: Exception) {
            if (caught is CancellationException) throw caught
            if (current(owned.token, ticket, revision)) {
                mutable.value = mutable.value.copy(error = "Reply not confirmed. Your draft was kept.")
            }
            false
        } finally {
            // After an account switch, `replying` is already false in the reset snapshot, so it is
            // left alone.
            if (current(owned.token, ticket, revision)) mutable.value = mutable.value.copy(replying = false)
        }
    }

    // Allowed for the reply's author or the post's author. The deletion holds the post's slot in
    // `operations`, so no other action on the post can run at the same time.
    suspend fun deleteReply(replyId: String, expectedToken: String): Boolean {
        val owned = record ?: return false
        if (owned.token != expectedToken) return false
        val post = mutable.value.post ?: return false
        val postId = post.getString("id")
        val reply = mutable.value.replies.firstOrNull { it.optString("id") == replyId } ?: return false
        if (mutable.value.replying || (
                reply.optString("userId") != owned.userId &&
                    post.optString("userId") != owned.userId
                )
        ) return false
        return mutate(postId, expectedToken) { account, current ->
            val payload = api.request("DELETE", "/api/zandfeed/$postId/replies/$replyId", account.token).requireSuccess()
            check(current())
            removedReplies += replyId
            // Keep only the most recent removals.
            while (removedReplies.size > 512) {
                // `linkedSetOf` keeps insertion order, so the first entry is the oldest removal.
                removedReplies.remove(removedReplies.first())
            }
            mutable.value = mutable.value.copy(
                replies = mutable.value.replies.filterNot { it.optString("id") == replyId },
            )
            // The server's new reply count becomes the patch that `mutate` applies to the post.
            JSONObject().put("replyCount", payload.getLong("replyCount"))
        }
    }
}
