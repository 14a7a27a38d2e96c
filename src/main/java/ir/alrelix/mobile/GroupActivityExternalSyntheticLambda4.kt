/*
 * Captures an activity, a message id and a MessageReaction so that a later run can pass all three
 * to GroupActivity.updateReactionsLambda28.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.MessageReaction

class GroupActivityExternalSyntheticLambda4(
    val activity: GroupActivity,
    val messageId: String,
    val reaction: MessageReaction,
) : Runnable {
    override fun run() {
        GroupActivity.updateReactionsLambda28(this.activity, this.messageId, this.reaction)
    }
}
