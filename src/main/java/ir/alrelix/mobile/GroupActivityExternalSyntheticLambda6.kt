/*
 * Keeps an activity and a GroupMessage so that a later run can pass both to
 * GroupActivity.messageRowLambda22.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.GroupMessage

class GroupActivityExternalSyntheticLambda6(
    val activity: GroupActivity,
    val message: GroupMessage,
) : Runnable {
    override fun run() {
        GroupActivity.messageRowLambda22(this.activity, this.message)
    }
}
