/*
 * Holds an activity, a message, a scope and a string, and hands all four to
 * roomMessageActionsLambda197 when invoked, returning its result.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.ChatMessage
import ir.alrelix.mobile.model.RoomActionScope

class ConnectedActivityExternalSyntheticLambda44(
    val activity: ConnectedActivity,
    val message: ChatMessage,
    val scope: RoomActionScope,
    val value: String
) : Function0<Any?> {
    override fun invoke(): Any? {
        return ConnectedActivity.roomMessageActionsLambda197(this.activity, this.message, this.scope, this.value)
    }
}
