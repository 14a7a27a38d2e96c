/*
 * Immutable state for group messaging: the group list, the current group and its messages, a
 * search query, and separate flags and errors for loading, listing, creating and paging.
 */
package ir.alrelix.mobile.data

import ir.alrelix.mobile.model.GroupMessage
import ir.alrelix.mobile.model.MessageGroup

data class GroupSnapshot(
    val groups: List<MessageGroup> = emptyList(),
    val current: MessageGroup? = null,
    val messages: List<GroupMessage> = emptyList(),
    val loading: Boolean = false,
    val listing: Boolean = false,
    val busy: Boolean = false,
    val creating: Boolean = false,
    val hasMore: Boolean = false,
    val query: String = "",
    val unavailable: Boolean = false,
    val error: String? = null,
    val listError: String? = null,
)
