/*
 * Keeps an activity and a GroupMessage so that a later run can pass both to
 * GroupActivity.messageActionsLambda50.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.GroupMessage

class GroupActivityExternalSyntheticLambda16(
    val activity: GroupActivity,
    val message: GroupMessage,
) : Runnable {
    override fun run() {
        GroupActivity.messageActionsLambda50(this.activity, this.message)
    }
}
