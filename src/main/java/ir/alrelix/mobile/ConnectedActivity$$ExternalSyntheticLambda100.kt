/*
 * Pairs an activity with a direct message, and invoke returns the result of
 * `messageActions$lambda$179` called with both.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.DirectMessage

class `ConnectedActivity$$ExternalSyntheticLambda100`(
    @JvmField val activity: ConnectedActivity,
    @JvmField val message: DirectMessage
) : Function0<Any?> {
    override fun invoke(): Any? {
        return ConnectedActivity.`messageActions$lambda$179`(activity, message)
    }
}
