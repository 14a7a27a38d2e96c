/*
 * Publishes a post draft through the injected upload function and exposes progress as a StateFlow
 * of PublishingSnapshot. setAccount switches the session, and a token or user change bumps
 * generation so that any running publish stops writing state. publish freezes a validated copy of
 * the first draft in pending, so retries resend that copy, and a confirmed post is reported
 * through changed.
 */
package ir.alrelix.mobile.data

import ir.alrelix.mobile.model.PostCard
import ir.alrelix.mobile.model.PostDraft

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

import org.json.JSONObject

class PostPublishingRepository(
    private val upload: suspend (
        PostDraft,
        String,
        () -> Boolean,
        (Long) -> Unit
    ) -> JSONObject,
    private val changed: (AccountEvent) -> Unit = {}
) {
    private val mutable = MutableStateFlow(PublishingSnapshot())
    val state: StateFlow<PublishingSnapshot> = mutable.asStateFlow()
    // Stays set after both success and failure; only setAccount with a different session clears
    // it.
    private var pending: PostDraft? = null
    @Volatile private var generation = 0L
    @Volatile private var record: SessionRecord? = null

    fun setAccount(next: SessionRecord?) {
        // Same token and user: the state and any in-flight work are kept.
        if (next?.token == record?.token && next?.userId == record?.userId) {
            record = next
            return
        }
        // Running publish calls now see owned() as false and leave the fresh snapshot alone.
        generation++
        pending = null
        mutable.value = PublishingSnapshot()
        record = next
    }

    fun frozen(): Boolean = pending != null

    suspend fun publish(draft: PostDraft): Boolean {
        val authenticated = record ?: return false
        // Blocks overlapping attempts and, once a post id is stored, any second post from this
        // session.
        if (mutable.value.busy || mutable.value.postId != null) return false
        // If validate throws, pending stays null and nothing is marked busy.
        val snapshot = pending ?: draft.copy(files = draft.files.toList()).apply {
            validate()
            pending = this
        }
        val ticket = generation
        mutable.value = PublishingSnapshot(busy = true)
        // True only while the same account session that started this attempt is still active.
        fun owned() = ticket == generation &&
            record?.token == authenticated.token &&
            record?.userId == authenticated.userId
        try {
            // upload receives owned so it can check whether to continue, and progress is stored
            // only while owned.
            val body = upload(snapshot, authenticated.token, ::owned) { uploaded ->
                mutable.update { current -> if (owned()) current.copy(bytes = uploaded) else current }
            }
            val card = PostCard.parse(body.getJSONObject("post"))
            // An author mismatch throws and takes the generic failure path below.
            require(card.authorId == authenticated.userId)
            if (!owned()) return false
            mutable.value = mutable.value.copy(postId = card.id)
            changed(
                AccountEvent(
                    authenticated.userId,
                    authenticated.token,
                    "zandfeed:new_post",
                    JSONObject().put("postId", card.id).put("id", card.id)
                )
            )
            return true
        } catch (exception: CancellationException) {
            if (owned()) mutable.value = mutable.value.copy(
                error = "Publishing was interrupted. Retry this draft to check whether it was saved."
            )
            throw exception
        } catch (_: Exception) {
            if (owned()) mutable.value = mutable.value.copy(
                error = "Post not confirmed. Retry this draft; the same attempt will not create a duplicate."
            )
            return false
        } finally {
            // After an account switch the snapshot was already reset, so it is left as is.
            if (owned()) mutable.value = mutable.value.copy(busy = false)
        }
    }
}
