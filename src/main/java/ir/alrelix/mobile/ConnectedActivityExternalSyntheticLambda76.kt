/*
 * Holds an activity, a string and a scope, and on each invoke returns the result of
 * roomOptionsLambda209Lambda208 for them.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.RoomActionScope

class ConnectedActivityExternalSyntheticLambda76(
    val activity: ConnectedActivity,
    val value: String,
    val scope: RoomActionScope
) : Function0<Any?> {
    override fun invoke(): Any? {
        return ConnectedActivity.roomOptionsLambda209Lambda208(this.activity, this.value, this.scope)
    }
}
