/*
 * Keeps an activity and a MessageGroup, and each run hands both to GroupActivity.membersLambda42.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.MessageGroup

class GroupActivityExternalSyntheticLambda14(
    val activity: GroupActivity,
    val group: MessageGroup,
) : Runnable {
    override fun run() {
        GroupActivity.membersLambda42(this.activity, this.group)
    }
}
