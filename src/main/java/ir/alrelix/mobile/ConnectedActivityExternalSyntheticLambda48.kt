/*
 * Keeps an activity and a scope and, when invoked, returns the result of passwordRoomLambda253 on
 * them.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.RoomActionScope

class ConnectedActivityExternalSyntheticLambda48(
    val activity: ConnectedActivity,
    val scope: RoomActionScope
) : Function0<Any?> {
    override fun invoke(): Any? {
        return ConnectedActivity.passwordRoomLambda253(this.activity, this.scope)
    }
}
