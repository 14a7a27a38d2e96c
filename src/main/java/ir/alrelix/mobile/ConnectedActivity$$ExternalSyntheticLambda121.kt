/*
 * Invoke returns `friendPicker$lambda$98` called with the stored activity and session record,
 * passing its result through unchanged.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.SessionRecord

class `ConnectedActivity$$ExternalSyntheticLambda121`(
    @JvmField val activity: ConnectedActivity,
    @JvmField val record: SessionRecord
) : Function0<Any?> {
    override fun invoke(): Any? {
        return ConnectedActivity.`friendPicker$lambda$98`(activity, record)
    }
}
