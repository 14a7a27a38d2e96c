/*
 * Captures an activity, a session record, a string and a direct message, and invoke returns
 * `messageActions$lambda$182` called with them in that order.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.SessionRecord
import ir.alrelix.mobile.model.DirectMessage

class `ConnectedActivity$$ExternalSyntheticLambda101`(
    @JvmField val activity: ConnectedActivity,
    @JvmField val record: SessionRecord,
    @JvmField val value: String,
    @JvmField val message: DirectMessage
) : Function0<Any?> {
    override fun invoke(): Any? {
        return ConnectedActivity.`messageActions$lambda$182`(activity, record, value, message)
    }
}
