/*
 * Immutable reaction state: lists of MessageReaction keyed by string, with status fields and an
 * optional error.
 */
package ir.alrelix.mobile.data

import ir.alrelix.mobile.model.MessageReaction

data class GroupReactionSnapshot(
    val reactions: Map<String, List<MessageReaction>> = emptyMap(),
    val reacting: String? = null,
    val available: Boolean = true,
    val error: String? = null,
)
