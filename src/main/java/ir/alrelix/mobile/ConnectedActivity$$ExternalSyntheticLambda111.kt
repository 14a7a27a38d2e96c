/*
 * On run, passes the stored activity and conversation row to `updateSocial$lambda$144`.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.ConversationRow

class `ConnectedActivity$$ExternalSyntheticLambda111`(
    @JvmField val activity: ConnectedActivity,
    @JvmField val row: ConversationRow
) : Runnable {
    override fun run() {
        ConnectedActivity.`updateSocial$lambda$144`(activity, row)
    }
}
