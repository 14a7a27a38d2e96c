/*
 * On run, forwards an activity, a callback, a session record, a string and a direct message to
 * `messageActions$action$lambda$177`.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.SessionRecord
import ir.alrelix.mobile.model.DirectMessage

class `ConnectedActivity$$ExternalSyntheticLambda102`(
    @JvmField val activity: ConnectedActivity,
    @JvmField val callback: Function0<*>,
    @JvmField val record: SessionRecord,
    @JvmField val value: String,
    @JvmField val message: DirectMessage
) : Runnable {
    override fun run() {
        ConnectedActivity.`messageActions$action$lambda$177`(activity, callback, record, value, message)
    }
}
