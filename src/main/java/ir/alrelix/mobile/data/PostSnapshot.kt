/*
 * Immutable UI state for one post view: the post, its loaded replies, and loading, busy, error,
 * reply-paging and availability flags.
 */
package ir.alrelix.mobile.data

import org.json.JSONObject

data class PostSnapshot(
    val post: JSONObject? = null,
    val replies: List<JSONObject> = emptyList(),
    val loading: Boolean = false,
    val busy: Set<String> = emptySet(),
    val error: String? = null,
    val replying: Boolean = false,
    val hasMoreReplies: Boolean = false,
    val unavailable: Boolean = false
)
