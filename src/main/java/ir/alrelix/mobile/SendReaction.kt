/*
 * Calls reactions.react with the message id, the emoji and the inverse of reaction.mine.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.MessageReaction

internal suspend fun sendReaction(activity: GroupActivity, id: String, reaction: MessageReaction) {
    activity.reactions.react(id, reaction.emoji, !reaction.mine)
}
