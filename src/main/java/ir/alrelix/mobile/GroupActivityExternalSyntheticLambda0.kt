/*
 * Holds an activity, message, emoji and mine flag, and each run passes all four unchanged to
 * GroupActivity.messageActionsLambda45.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.GroupMessage

class GroupActivityExternalSyntheticLambda0(
    val activity: GroupActivity,
    val message: GroupMessage,
    val emoji: String,
    val mine: Boolean,
) : Runnable {
    override fun run() {
        GroupActivity.messageActionsLambda45(this.activity, this.message, this.emoji, this.mine)
    }
}
