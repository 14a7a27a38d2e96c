/*
 * Keeps an activity and a GroupMessage so that a later run can pass both to
 * GroupActivity.messageActionsLambda50Lambda49.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.GroupMessage

class GroupActivityExternalSyntheticLambda8(
    val activity: GroupActivity,
    val message: GroupMessage,
) : Runnable {
    override fun run() {
        GroupActivity.messageActionsLambda50Lambda49(this.activity, this.message)
    }
}
