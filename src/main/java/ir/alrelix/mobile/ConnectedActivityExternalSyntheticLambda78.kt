/*
 * Pairs an activity with a scope and returns the result of roomOptionsLambda211 for them when
 * invoked.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.RoomActionScope

class ConnectedActivityExternalSyntheticLambda78(
    val activity: ConnectedActivity,
    val scope: RoomActionScope
) : Function0<Any?> {
    override fun invoke(): Any? {
        return ConnectedActivity.roomOptionsLambda211(this.activity, this.scope)
    }
}
