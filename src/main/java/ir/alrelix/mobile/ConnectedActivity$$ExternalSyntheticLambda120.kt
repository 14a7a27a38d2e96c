/*
 * On run, forwards the activity, a session record and a public user to `friendPicker$lambda$97`.
 * Any value that call returns is not used here.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.SessionRecord
import ir.alrelix.mobile.model.PublicUser

class `ConnectedActivity$$ExternalSyntheticLambda120`(
    @JvmField val activity: ConnectedActivity,
    @JvmField val record: SessionRecord,
    @JvmField val user: PublicUser
) : Runnable {
    override fun run() {
        ConnectedActivity.`friendPicker$lambda$97`(activity, record, user)
    }
}
