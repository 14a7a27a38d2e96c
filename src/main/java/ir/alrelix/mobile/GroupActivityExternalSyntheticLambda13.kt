/*
 * Keeps an activity and a PublicUser, and each run hands both to GroupActivity.membersLambda40.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.PublicUser

class GroupActivityExternalSyntheticLambda13(
    val activity: GroupActivity,
    val user: PublicUser,
) : Runnable {
    override fun run() {
        GroupActivity.membersLambda40(this.activity, this.user)
    }
}
