package ir.alrelix.mobile.data

import ir.alrelix.mobile.model.ConversationRow
import ir.alrelix.mobile.model.DirectMessage
import ir.alrelix.mobile.model.DirectMessagePreview
import ir.alrelix.mobile.model.IdentityUpdates
import ir.alrelix.mobile.model.PostCard
import ir.alrelix.mobile.model.PostFields
import ir.alrelix.mobile.model.ProfileIdentity
import ir.alrelix.mobile.model.PublicUser
import ir.alrelix.mobile.model.SendLedger
import ir.alrelix.mobile.network.ApiFailure
import ir.alrelix.mobile.network.NativeApi
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds friends and conversations, the one open direct-message thread, the feed, and one loaded
 * profile with its history and posts. The counters discard stale responses: generation tracks the
 * account, selection the open thread, and each other counter the latest request of its kind.
 * Nothing here is shared between instances, so a second one can serve a profile screen.
 */
class SocialRepository(private val api: NativeApi) {
    private val mutable = MutableStateFlow(SocialSnapshot())
    val state: StateFlow<SocialSnapshot> = mutable.asStateFlow()
    private var session: SessionRecord? = null
    private var generation = 0L
    private var selection = 0L
    private var listGeneration = 0L
    private var threadGeneration = 0L
    private var feedGeneration = 0L
    private var profileGeneration = 0L
    private var historyGeneration = 0L
    private var profilePostsGeneration = 0L
    private var threadCursor: String? = null
    private var feedCursor: String? = null
    private var profilePostsCursor: String? = null
    private var profileId: String? = null
    private var sendTicket: Pair<Long, Long>? = null
    private var readTicket: Triple<Long, Long, Long>? = null
    private val ledger = SendLedger()
    private val identities = IdentityUpdates()
    // Deleted message and post ids, so a stale page cannot bring them back.
    private val removed = LinkedHashSet<String>()
    private val removedPosts = LinkedHashSet<String>()
    // Live messages of the open thread keyed by id, tagged with the event sequence they arrived at.
    private val live = linkedMapOf<String, Pair<Long, DirectMessage>>()
    private var eventSequence = 0L
    // Realtime message ids already applied to the conversation rows, mapped to the other user's id.
    private val seenMessages = linkedMapOf<String, String>()

    fun setAccount(record: SessionRecord?) {
        // The same token keeps all state and only swaps the record. A different token bumps every
        // counter, so in-flight responses for the old account are ignored.
        if (session?.token == record?.token) { session = record; return }
        generation++; selection++; listGeneration++; threadGeneration++; feedGeneration++
        profileGeneration++; historyGeneration++; profilePostsGeneration++
        session = record; threadCursor = null; feedCursor = null; profilePostsCursor = null; profileId = null
        sendTicket = null; readTicket = null; ledger.clear(); identities.clear()
        removed.clear(); removedPosts.clear(); live.clear(); eventSequence = 0L; seenMessages.clear()
        mutable.value = SocialSnapshot()
    }

    // --- identities and invalidation -----------------------------------------------------------

    fun applyIdentity(identity: ProfileIdentity) {
        // Without a session, or when the identity is already known, the snapshot is left untouched.
        if (session == null || !identities.put(identity)) return
        val value = mutable.value
        val user = value.profile?.optJSONObject("user")
        mutable.value = value.copy(
            friends = value.friends.map { it.with(identity) },
            conversations = value.conversations.map { it.copy(user = it.user.with(identity)) },
            peer = value.peer?.with(identity),
            profile = if (user != null && user.optString("userId") == identity.id) {
                JSONObject(value.profile.toString()).put("user", identity.merge(user))
            } else value.profile,
        )
    }

    /** True when the loaded profile is this user's, so its history should be loaded again. */
    fun invalidateHistory(userId: String): Boolean {
        if (session == null || userId.isBlank() || userId != profileId) return false
        // A history response already in flight may predate the change.
        historyGeneration++
        return true
    }

    /**
     * A presence change moves the loaded user's connected time only when their history is shown;
     * a private or missing history stays as it is.
     */
    fun invalidateHistoryForPresence(userId: String): Boolean {
        if (mutable.value.history?.optBoolean("available") != true) return false
        return invalidateHistory(userId)
    }

    /**
     * Friendship decides which posts, histories and threads are visible. A removal with an id
     * revokes that thread; any change marks the feed and the profile posts stale.
     */
    fun friendshipChanged(removedUserId: String?) {
        if (session == null) return
        historyGeneration++
        val value = mutable.value
        val revoked = removedUserId != null && value.peer?.id == removedUserId
        if (revoked) {
            threadGeneration++; live.clear(); threadCursor = null; readTicket = null
        }
        mutable.value = value.copy(
            friends = value.friends.filterNot { it.id == removedUserId },
            feedStale = true,
            profilePostsStale = true,
            threadRevoked = value.threadRevoked || revoked,
            threadLoading = if (revoked) false else value.threadLoading,
            messages = if (revoked) emptyList() else value.messages,
            hasOlderMessages = if (revoked) false else value.hasOlderMessages,
        )
    }

    fun postsChanged() {
        if (session == null) return
        mutable.value = mutable.value.copy(feedStale = true, profilePostsStale = true)
    }

    // --- realtime -------------------------------------------------------------------------------

    /** A new or changed message, pushed or echoed after an upload, in either direction. */
    fun realtimeMessage(value: JSONObject) {
        val account = session ?: return
        val message = runCatching { DirectMessage.parse(value) }.getOrNull() ?: return
        if (message.from != account.userId && message.to != account.userId) return
        if (message.deletedAt > 0L) { deleted(message.id); return }
        val other = if (message.from == account.userId) message.to else message.from
        val current = mutable.value
        val open = current.peer?.id == other && !current.threadRevoked
        // The conversation row moves to the top; an incoming message outside the open thread
        // counts as unread. An unknown peer waits for the next list refresh. A message seen before
        // only refreshes the preview in place, and only when it is the latest seen for that peer.
        val row = current.conversations.firstOrNull { it.user.id == other }
        val known = seenMessages.containsKey(message.id)
        val latestSeen = !known || seenMessages.entries.last { it.value == other }.key == message.id
        seenMessages[message.id] = other
        while (seenMessages.size > 500) seenMessages.remove(seenMessages.keys.first())
        val conversations = if (row == null || message.id in removed || !latestSeen) current.conversations else if (known) {
            current.conversations.map { if (it === row) it.copy(last = DirectMessagePreview.of(message)) else it }
        } else {
            val unread = if (message.from == other && !open) row.unread + 1 else row.unread
            listOf(row.copy(last = DirectMessagePreview.of(message), unread = unread)) + current.conversations.filterNot { it === row }
        }
        if (open && message.id !in removed) {
            // Re-putting an existing id keeps its original position, so the trim removes the
            // earliest-inserted id.
            eventSequence += 1; live[message.id] = eventSequence to message
            while (live.size > 500) live.remove(live.keys.first())
        }
        mutable.value = current.copy(
            conversations = conversations,
            messages = if (open && message.id !in removed) mergeMessages(current.messages + message) else current.messages,
        )
    }

    fun realtimeDeleted(value: JSONObject) {
        if (session == null) return
        val id = value.optString("messageId")
        if (PostFields.validId(id)) deleted(id)
    }

    /** The peer of the open thread read up to readAt, or this user read a thread elsewhere. */
    fun realtimeRead(value: JSONObject) {
        val account = session ?: return
        val reader = value.optString("userId")
        val readAt = value.optLong("readAt")
        if (readAt <= 0L) return
        val current = mutable.value
        if (reader == account.userId) {
            val peer = value.optString("peerId")
            mutable.value = current.copy(conversations = current.conversations.map { if (it.user.id == peer) it.copy(unread = 0) else it })
        } else if (reader == current.peer?.id && readAt > current.peerReadAt) {
            mutable.value = current.copy(peerReadAt = readAt)
        }
    }

    fun realtimeDelivery(value: JSONObject) {
        if (session == null) return
        val id = value.optString("messageId")
        val deliveredAt = value.optLong("deliveredAt")
        if (!PostFields.validId(id) || deliveredAt <= 0L) return
        val current = mutable.value
        if (current.messages.none { it.id == id && it.deliveredAt <= 0L }) return
        live[id]?.let { (sequence, message) -> live[id] = sequence to message.copy(deliveredAt = deliveredAt) }
        mutable.value = current.copy(messages = current.messages.map { if (it.id == id && it.deliveredAt <= 0L) it.copy(deliveredAt = deliveredAt) else it })
    }

    private fun deleted(id: String) {
        removed += id
        // At most 500 deleted ids are remembered, oldest first out.
        while (removed.size > 500) removed.remove(removed.first())
        live.remove(id)
        val current = mutable.value
        val gone = current.messages.firstOrNull { it.id == id }
        val other = gone?.let { if (it.from == session?.userId) it.to else it.from }
        mutable.value = current.copy(
            messages = current.messages.filterNot { it.id == id },
            conversations = if (gone != null && current.messages.lastOrNull()?.id == id) {
                current.conversations.map { if (it.user.id == other) it.copy(last = "Message deleted") else it }
            } else current.conversations,
        )
    }

    // --- posts ----------------------------------------------------------------------------------

    fun patchPost(postId: String, value: JSONObject) {
        if (!PostFields.validId(postId)) return
        val current = mutable.value
        mutable.value = current.copy(posts = current.posts.map { patched(it, postId, value) }, profilePosts = current.profilePosts.map { patched(it, postId, value) })
    }

    fun removePost(postId: String) {
        if (!PostFields.validId(postId)) return
        removedPosts += postId
        while (removedPosts.size > 500) removedPosts.remove(removedPosts.first())
        val current = mutable.value
        mutable.value = current.copy(posts = current.posts.filterNot { it.optString("id") == postId }, profilePosts = current.profilePosts.filterNot { it.optString("id") == postId })
    }

    // A patch that fails validation leaves the post as it was.
    private fun patched(post: JSONObject, postId: String, value: JSONObject) =
        if (post.optString("id") != postId) post else runCatching { PostFields.patch(post, value) }.getOrDefault(post)

    // --- friends and conversations --------------------------------------------------------------

    suspend fun refreshConversations() {
        val account = session ?: return
        val token = generation
        val ticket = ++listGeneration
        val boundary = identities.sequence
        mutable.value = mutable.value.copy(conversationsLoading = true, conversationsError = null)
        try {
            val friendArray = api.request("GET", "/api/friends", account.token).requireSuccess().getJSONArray("friends")
            val rowArray = api.request("GET", "/api/dm/conversations", account.token).requireSuccess().getJSONArray("conversations")
            // More than 1,000 entries is treated as a malformed response, and the lists are kept.
            if (friendArray.length() > 1_000 || rowArray.length() > 1_000) error("invalid response")
            val friends = (0 until friendArray.length()).map { known(PublicUser.parse(friendArray.getJSONObject(it)), boundary) }
            val rows = (0 until rowArray.length()).map { index ->
                val row = rowArray.getJSONObject(index)
                ConversationRow(
                    user = known(PublicUser.parse(row.getJSONObject("user")), boundary),
                    last = DirectMessagePreview.of(row.optJSONObject("lastMessage")),
                    unread = row.optInt("unread").coerceIn(0, 999_999),
                )
            }
            if (friends.any { it.id == account.userId } || rows.any { it.user.id == account.userId }) error("invalid")
            if (token == generation && ticket == listGeneration) {
                mutable.value = mutable.value.copy(conversationsLoading = false, friends = friends.distinctBy { it.id }, conversations = rows.distinctBy { it.user.id })
            }
        } catch (error: CancellationException) {
            if (token == generation && ticket == listGeneration) mutable.value = mutable.value.copy(conversationsLoading = false)
            throw error
        } catch (_: Exception) {
            if (token == generation && ticket == listGeneration) mutable.value = mutable.value.copy(
                conversationsLoading = false,
                conversationsError = "Conversations could not be loaded. Try again.",
            )
        }
    }

    // --- the open thread ------------------------------------------------------------------------

    suspend fun openThread(peer: PublicUser) {
        if (session == null || peer.id == session?.userId) return
        selection++; threadGeneration++
        threadCursor = null; sendTicket = null; readTicket = null; ledger.clear()
        removed.clear(); live.clear()
        mutable.value = mutable.value.copy(
            peer = peer,
            messages = emptyList(),
            threadLoading = false,
            threadError = null,
            threadRevoked = false,
            sending = false,
            deletingId = null,
            peerReadAt = 0L,
            hasOlderMessages = false,
        )
        loadThread()
    }

    fun closeThread() {
        selection++; threadGeneration++
        threadCursor = null; sendTicket = null; readTicket = null; ledger.clear()
        removed.clear(); live.clear()
        mutable.value = mutable.value.copy(peer = null, messages = emptyList(), threadLoading = false, threadError = null, threadRevoked = false, sending = false, deletingId = null, peerReadAt = 0L, hasOlderMessages = false)
    }

    suspend fun olderMessages() = loadThread(older = true)

    // Deleted ids are dropped and duplicate ids collapse to the last copy. The rest are ordered by
    // time, then id, and only the newest 500 are kept.
    private fun mergeMessages(messages: List<DirectMessage>) = messages
        .filter { it.id !in removed }
        .associateBy { it.id }
        .values
        .sortedWith(SocialRepositoryMergeMessagesThenByComparator<DirectMessage>(SocialRepositoryMergeMessagesAtComparator<DirectMessage>()))
        .takeLast(500)

    private suspend fun loadThread(older: Boolean = false) {
        val account = session ?: return
        val current = mutable.value
        val peer = current.peer ?: return
        // Older pages stop at 500 messages, because mergeMessages would trim anything past that.
        if (older && (current.threadLoading || current.threadRevoked || !current.hasOlderMessages || threadCursor == null || current.messages.size >= 500)) return
        val before = if (older) threadCursor else null
        val token = generation
        val scope = selection
        val ticket = ++threadGeneration
        val boundary = identities.sequence
        // Live messages with a sequence above this arrived during the request and are re-added
        // after the page replaces the list.
        val liveStart = eventSequence
        mutable.value = current.copy(threadLoading = true, threadError = null)
        try {
            val query = before?.let { "?before=${URLEncoder.encode(it, "UTF-8")}" }.orEmpty()
            val response = api.request("GET", "/api/dm/${peer.id}/messages$query", account.token).requireSuccess()
            val array = response.getJSONArray("messages")
            if (array.length() > 50) error("invalid")
            val loaded = (0 until array.length()).map { DirectMessage.parse(array.getJSONObject(it)) }
            loaded.forEach { if (!it.belongsTo(account.userId, peer.id)) error("invalid") }
            val user = response.optJSONObject("user")?.let(PublicUser::parse)?.takeIf { it.id == peer.id }
            // A superseded load returns without clearing threadLoading, because the newer load
            // owns that flag.
            if (token != generation || scope != selection || ticket != threadGeneration) return
            val next = response.opt("nextBefore") as? String
            // A blank cursor, one over 200 characters or one equal to the current cursor is
            // dropped, so the same page is never requested forever.
            threadCursor = next?.takeIf { it.isNotBlank() && it.length <= 200 && it != before }
            val buffered = live.filterValues { it.first > liveStart }.values.map { it.second }
            val latest = mutable.value
            mutable.value = latest.copy(
                peer = user?.let { known(it, boundary) } ?: latest.peer,
                threadLoading = false,
                threadRevoked = false,
                hasOlderMessages = response.optBoolean("hasMore") && threadCursor != null,
                peerReadAt = maxOf(latest.peerReadAt, response.optLong("peerReadAt").coerceAtLeast(0L)),
                messages = mergeMessages((if (before == null) emptyList() else latest.messages) + loaded + buffered),
            )
        } catch (error: CancellationException) {
            if (token == generation && scope == selection && ticket == threadGeneration) mutable.value = mutable.value.copy(threadLoading = false)
            throw error
        } catch (error: Exception) {
            if (token == generation && scope == selection && ticket == threadGeneration) {
                // 403 or 404 means the conversation is no longer allowed. Local state is cleared,
                // and threadGeneration is bumped so any other in-flight load is discarded.
                val revoked = error is ApiFailure && error.status in setOf(403, 404)
                if (revoked) { live.clear(); threadCursor = null; threadGeneration++ }
                mutable.value = mutable.value.copy(
                    threadLoading = false,
                    threadRevoked = revoked,
                    messages = if (revoked) emptyList() else mutable.value.messages,
                    hasOlderMessages = if (revoked) false else mutable.value.hasOlderMessages,
                    threadError = if (revoked) "This conversation is no longer available." else "Messages could not be loaded. Try again.",
                )
            }
        }
    }

    suspend fun send(text: String, replyId: String? = null): Boolean {
        val account = session ?: return false
        val current = mutable.value
        val peer = current.peer ?: return false
        val message = text.trim()
        val reply = replyId?.takeIf { PostFields.validId(it) }
        // The text must be 1..4,000 characters after trimming, and only one send may be in flight.
        if (message.isEmpty() || message.length > 4_000 || current.threadRevoked || current.sending || sendTicket != null) return false
        val token = generation
        val scope = selection
        val ticket = token to scope
        sendTicket = ticket
        // Retrying the same text and reply in the same thread reuses the clientId, so the server
        // stores it once.
        val attempt = ledger.attempt(peer.id, "dm", scope, message, reply.orEmpty())
        mutable.value = current.copy(sending = true, threadError = null)
        var stored = false
        try {
            val body = JSONObject().put("text", message).put("clientId", attempt.id)
            if (reply != null) body.put("replyToId", reply)
            val response = api.request("POST", "/api/dm/${peer.id}/message", account.token, body).requireSuccess()
            val confirmed = DirectMessage.parse(response.getJSONObject("message"))
            if (confirmed.from != account.userId || confirmed.to != peer.id) error("invalid")
            if (token == generation && scope == selection) {
                ledger.acknowledged(attempt.id)
                realtimeMessage(response.getJSONObject("message"))
                stored = true
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            if (token == generation && scope == selection) mutable.value = mutable.value.copy(threadError = "Message not confirmed. Your draft was kept.")
        } finally {
            // openThread, closeThread and setAccount reset sendTicket, so a superseded send leaves
            // sending alone.
            if (sendTicket == ticket) { sendTicket = null; mutable.value = mutable.value.copy(sending = false) }
        }
        return stored
    }

    suspend fun deleteMessage(id: String): Boolean {
        val account = session ?: return false
        val current = mutable.value
        val peer = current.peer ?: return false
        // Only the caller's own messages that are on screen can be deleted, one at a time.
        if (current.deletingId != null || current.messages.none { it.id == id && it.from == account.userId && it.deletedAt <= 0L }) return false
        val token = generation
        val scope = selection
        mutable.value = current.copy(deletingId = id, threadError = null)
        var done = false
        try {
            api.request("DELETE", "/api/dm/${peer.id}/messages/$id", account.token, retry = false).requireSuccess()
            if (token == generation && scope == selection) { deleted(id); done = true }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            if (token == generation && scope == selection) mutable.value = mutable.value.copy(threadError = "Deletion was not confirmed. Refresh before retrying.")
        } finally {
            if (token == generation && scope == selection && mutable.value.deletingId == id) mutable.value = mutable.value.copy(deletingId = null)
        }
        return done
    }

    suspend fun markVisibleRead() {
        val account = session ?: return
        val current = mutable.value
        val peer = current.peer ?: return
        if (current.threadLoading || current.threadRevoked) return
        // Only messages from the peer need a read mark; the newest one covers all before it.
        val latest = current.messages.lastOrNull { it.from == peer.id }?.at ?: return
        // Identical account, thread and timestamp skip a repeat post. The ticket is cleared on
        // failure so the post can be retried.
        val ticket = Triple(generation, selection, latest)
        if (readTicket == ticket) return
        readTicket = ticket
        try {
            api.request("POST", "/api/dm/${peer.id}/read", account.token, JSONObject().put("readAt", latest)).requireSuccess()
                .also { if (!it.optBoolean("ok")) error("invalid") }
            if (ticket.first == generation && ticket.second == selection) {
                mutable.value = mutable.value.copy(conversations = mutable.value.conversations.map { if (it.user.id == peer.id) it.copy(unread = 0) else it })
            }
        } catch (error: CancellationException) {
            if (readTicket == ticket) readTicket = null
            throw error
        } catch (_: Exception) {
            if (readTicket == ticket) readTicket = null
        }
    }

    // --- feed -----------------------------------------------------------------------------------

    /**
     * Loads the first page of tab on a reset or a tab change; the same tab again loads the next
     * older page.
     */
    suspend fun loadFeed(tab: String, reset: Boolean = false) {
        val account = session ?: return
        if (tab !in setOf("public", "friends")) return
        val current = mutable.value
        val older = !reset && tab == current.feedTab && current.posts.isNotEmpty()
        if (older && (current.feedLoading || !current.hasOlderPosts || feedCursor == null)) return
        val before = if (older) feedCursor else null
        val token = generation
        val ticket = ++feedGeneration
        if (!older) feedCursor = null
        mutable.value = current.copy(
            feedTab = tab,
            feedLoading = true,
            feedError = null,
            posts = if (tab == current.feedTab) current.posts else emptyList(),
            hasOlderPosts = if (tab == current.feedTab) current.hasOlderPosts else false,
        )
        try {
            val query = "?tab=$tab" + before?.let { "&before=${URLEncoder.encode(it, "UTF-8")}" }.orEmpty()
            val response = api.request("GET", "/api/zandfeed$query", account.token).requireSuccess()
            val loaded = posts(response.getJSONArray("posts"))
            if (token != generation || ticket != feedGeneration) return
            feedCursor = (response.opt("nextBefore") as? String)?.takeIf { it.isNotBlank() && it.length <= 200 && it != before }
            val latest = mutable.value
            mutable.value = latest.copy(
                feedLoading = false,
                feedStale = if (older) latest.feedStale else false,
                posts = mergePosts(if (older) latest.posts else emptyList(), loaded),
                hasOlderPosts = response.optBoolean("hasMore") && feedCursor != null,
            )
        } catch (error: CancellationException) {
            if (token == generation && ticket == feedGeneration) mutable.value = mutable.value.copy(feedLoading = false)
            throw error
        } catch (_: Exception) {
            if (token == generation && ticket == feedGeneration) mutable.value = mutable.value.copy(feedLoading = false, feedError = "Feed could not be loaded. Try again.")
        }
    }

    suspend fun refreshCurrentFeed() = loadFeed(mutable.value.feedTab, true)

    // Malformed posts are skipped, and removed posts stay out even if a stale page returns them.
    private fun posts(array: JSONArray): List<JSONObject> {
        if (array.length() > 50) error("invalid")
        return (0 until array.length()).mapNotNull { index ->
            array.optJSONObject(index)?.takeIf { post -> runCatching { PostCard.parse(post) }.isSuccess && post.optString("id") !in removedPosts }
        }
    }

    // Duplicate ids keep the newer copy and their first position; at most 500 posts are held.
    private fun mergePosts(old: List<JSONObject>, next: List<JSONObject>): List<JSONObject> {
        val fresh = next.associateBy { it.getString("id") }
        return (old.map { fresh[it.getString("id")] ?: it } + next.filter { post -> old.none { it.getString("id") == post.getString("id") } })
            .take(500)
    }

    // --- profiles -------------------------------------------------------------------------------

    /** Loads a profile, its history and its first page of posts. */
    suspend fun loadProfile(id: String) {
        val account = session ?: return
        if (!PostFields.validId(id)) return
        val token = generation
        val ticket = ++profileGeneration
        val boundary = identities.sequence
        // Another user's data is cleared at once, so it is never shown under the new profile.
        if (id != profileId) {
            profileId = id; profilePostsCursor = null; historyGeneration++; profilePostsGeneration++
            mutable.value = mutable.value.copy(profile = null, history = null, historyError = null, profilePosts = emptyList(), hasOlderProfilePosts = false, profilePostsError = null, profilePostsLoading = false, profilePostsStale = false)
        }
        mutable.value = mutable.value.copy(profileLoading = true, profileError = null)
        try {
            val response = api.request("GET", "/api/users/$id/profile", account.token).requireSuccess()
            val user = response.getJSONObject("user")
            if (PublicUser.parse(user).id != id) error("invalid")
            if (response.optString("friendStatus") !in setOf("self", "friends", "none", "sent", "received")) error("invalid")
            if (token != generation || ticket != profileGeneration || profileId != id) return
            // An identity update newer than the request is merged into the loaded user.
            val profile = JSONObject(response.toString()).put("user", identities.after(id, boundary)?.merge(user) ?: user)
            mutable.value = mutable.value.copy(profile = profile)
        } catch (error: CancellationException) {
            if (token == generation && ticket == profileGeneration) mutable.value = mutable.value.copy(profileLoading = false)
            throw error
        } catch (error: Exception) {
            if (token == generation && ticket == profileGeneration && profileId == id) {
                val gone = error is ApiFailure && error.status in setOf(403, 404)
                mutable.value = mutable.value.copy(
                    profileLoading = false,
                    profile = if (gone) null else mutable.value.profile,
                    profileError = if (gone) "This profile is not available." else "Profile could not be loaded. Try again.",
                )
            }
            return
        }
        loadHistory(id)
        if (token == generation && ticket == profileGeneration && profileId == id) {
            mutable.value = mutable.value.copy(profileLoading = false)
            loadProfilePosts()
        }
    }

    /** Reloads only the history of the loaded profile, when it is this user's. */
    suspend fun refreshHistory(userId: String) {
        if (userId == profileId) loadHistory(userId)
    }

    private suspend fun loadHistory(id: String) {
        val account = session ?: return
        val token = generation
        val ticket = ++historyGeneration
        mutable.value = mutable.value.copy(historyError = null)
        try {
            val response = api.request("GET", "/api/users/$id/history", account.token).requireSuccess()
            // A history is either private, or available with a summary of non-negative times.
            if (response.optBoolean("available")) {
                val summary = response.getJSONObject("summary")
                listOf("connectedMs", "roomMs", "gameMs").forEach { require(summary.optLong(it) >= 0L) }
            } else require(response.opt("available") == false)
            if (token == generation && ticket == historyGeneration && profileId == id) mutable.value = mutable.value.copy(history = response)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            if (token == generation && ticket == historyGeneration && profileId == id) {
                mutable.value = mutable.value.copy(history = null, historyError = "History could not be loaded. Try again.")
            }
        }
    }

    suspend fun loadProfilePosts(older: Boolean = false) {
        val account = session ?: return
        val id = profileId ?: return
        val current = mutable.value
        if (older && (current.profilePostsLoading || !current.hasOlderProfilePosts || profilePostsCursor == null)) return
        val before = if (older) profilePostsCursor else null
        val token = generation
        val ticket = ++profilePostsGeneration
        mutable.value = current.copy(profilePostsLoading = true, profilePostsError = null)
        try {
            val query = before?.let { "?before=${URLEncoder.encode(it, "UTF-8")}" }.orEmpty()
            val response = api.request("GET", "/api/users/$id/posts$query", account.token).requireSuccess()
            val loaded = posts(response.getJSONArray("posts"))
            if (loaded.any { it.optString("userId") != id }) error("invalid")
            if (token != generation || ticket != profilePostsGeneration || profileId != id) return
            profilePostsCursor = (response.opt("nextBefore") as? String)?.takeIf { it.isNotBlank() && it.length <= 200 && it != before }
            val latest = mutable.value
            mutable.value = latest.copy(
                profilePostsLoading = false,
                profilePostsStale = if (older) latest.profilePostsStale else false,
                profilePosts = mergePosts(if (older) latest.profilePosts else emptyList(), loaded),
                hasOlderProfilePosts = response.optBoolean("hasMore") && profilePostsCursor != null,
            )
        } catch (error: CancellationException) {
            if (token == generation && ticket == profilePostsGeneration) mutable.value = mutable.value.copy(profilePostsLoading = false)
            throw error
        } catch (_: Exception) {
            if (token == generation && ticket == profilePostsGeneration && profileId == id) {
                mutable.value = mutable.value.copy(profilePostsLoading = false, profilePostsError = "Posts could not be loaded. Try again.")
            }
        }
    }

    /** Runs add, cancel, accept, decline or remove against the loaded profile's user. */
    suspend fun friendAction(action: String): Boolean {
        val account = session ?: return false
        val id = profileId ?: return false
        val current = mutable.value
        if (action !in setOf("add", "cancel", "accept", "decline", "remove") || id == account.userId || current.profileBusy || current.profile == null) return false
        val token = generation
        mutable.value = current.copy(profileBusy = true, profileError = null)
        var done = false
        try {
            val response = api.request("POST", "/api/friends/$id/$action", account.token, JSONObject(), retry = false).requireSuccess()
            val status = response.getString("friendStatus")
            if (status !in setOf("friends", "none", "sent", "received")) error("invalid")
            if (token == generation && profileId == id) {
                val profile = mutable.value.profile
                mutable.value = mutable.value.copy(profile = profile?.let { JSONObject(it.toString()).put("friendStatus", status) })
                done = true
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            if (token == generation && profileId == id) mutable.value = mutable.value.copy(profileError = "Friendship was not changed. Try again.")
        } finally {
            if (token == generation) mutable.value = mutable.value.copy(profileBusy = false)
        }
        return done
    }

    // --- helpers --------------------------------------------------------------------------------

    // An identity update newer than the boundary is applied to a freshly loaded user.
    private fun known(user: PublicUser, boundary: Long): PublicUser = identities.after(user.id, boundary)?.let { user.with(it) } ?: user

    private fun PublicUser.with(identity: ProfileIdentity): PublicUser {
        if (id != identity.id) return this
        val json = JSONObject()
            .put("userId", id).put("username", username).put("nickname", name).put("bio", bio)
            .put("avatarUrl", avatar ?: JSONObject.NULL).put("animatedAvatarUrl", animatedAvatar ?: JSONObject.NULL)
            .put("status", status).put("activity", activity?.let { JSONObject().put("name", it) } ?: JSONObject.NULL)
            .put("presenceRevision", presenceRevision).put("onlineOnMobile", onlineOnMobile)
        return runCatching { PublicUser.parse(identity.merge(json)) }.getOrDefault(this)
    }
}
