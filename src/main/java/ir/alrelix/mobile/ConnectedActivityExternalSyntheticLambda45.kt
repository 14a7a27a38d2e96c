/*
 * Captures four values at construction and, on each invoke, passes them to
 * roomMessageActionsLambda200 in the order activity, scope, value, message, returning its result.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.ChatMessage
import ir.alrelix.mobile.model.RoomActionScope

class ConnectedActivityExternalSyntheticLambda45(
    val activity: ConnectedActivity,
    val scope: RoomActionScope,
    val value: String,
    val message: ChatMessage
) : Function0<Any?> {
    override fun invoke(): Any? {
        return ConnectedActivity.roomMessageActionsLambda200(this.activity, this.scope, this.value, this.message)
    }
}
