/*
 * Holds one immutable picture of the social screens: conversation and friend lists, a
 * direct-message thread with one peer, feed and profile posts, and a loading flag and error text
 * for each area. A changed state is a new instance with the altered fields, since every property
 * is a val. Two computed properties condense the per-area flags for screen-wide use.
 */
package ir.alrelix.mobile.data

import ir.alrelix.mobile.model.ConversationRow
import ir.alrelix.mobile.model.DirectMessage
import ir.alrelix.mobile.model.PublicUser
import org.json.JSONObject

/** Cached state of the social screens. */
data class SocialSnapshot(
    val conversations: List<ConversationRow> = emptyList(),
    val friends: List<PublicUser> = emptyList(),
    val peer: PublicUser? = null,
    val messages: List<DirectMessage> = emptyList(),
    val posts: List<JSONObject> = emptyList(),
    val profile: JSONObject? = null,
    val history: JSONObject? = null,
    val threadLoading: Boolean = false,
    val conversationsLoading: Boolean = false,
    val feedLoading: Boolean = false,
    val profileLoading: Boolean = false,
    val threadError: String? = null,
    val conversationsError: String? = null,
    val feedError: String? = null,
    val profileError: String? = null,
    val historyError: String? = null,
    val profileBusy: Boolean = false,
    val feedStale: Boolean = false,
    val threadRevoked: Boolean = false,
    val sending: Boolean = false,
    val deletingId: String? = null,
    val peerReadAt: Long = 0L,
    val hasOlderMessages: Boolean = false,
    val feedTab: String = "public",
    val hasOlderPosts: Boolean = false,
    val profilePosts: List<JSONObject> = emptyList(),
    val profilePostsLoading: Boolean = false,
    val profilePostsError: String? = null,
    val hasOlderProfilePosts: Boolean = false,
    val profilePostsStale: Boolean = false,
) {
    /**
     * True if any one of the four area loading flags is set; for example, only feedLoading true
     * still gives true. profilePostsLoading, profileBusy and sending are not counted.
     */
    val loading: Boolean
        get() = threadLoading || conversationsLoading || feedLoading || profileLoading

    /** First non-null error among thread, conversations, feed and profile. */
    val error: String?
        get() = threadError ?: conversationsError ?: feedError ?: profileError
}
