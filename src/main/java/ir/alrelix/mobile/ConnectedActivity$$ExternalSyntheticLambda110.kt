/*
 * On run, passes the stored activity and message group to `updateSocial$lambda$142`.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.MessageGroup

class `ConnectedActivity$$ExternalSyntheticLambda110`(
    @JvmField val activity: ConnectedActivity,
    @JvmField val group: MessageGroup
) : Runnable {
    override fun run() {
        ConnectedActivity.`updateSocial$lambda$142`(activity, group)
    }
}
