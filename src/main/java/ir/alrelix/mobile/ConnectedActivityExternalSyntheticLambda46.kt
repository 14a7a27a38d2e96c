/*
 * Stores five values and runs roomMessageActionsLambda202 with them when run is called; because it
 * is a Runnable, nothing is returned to the caller.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.ChatMessage
import ir.alrelix.mobile.model.RoomActionScope

class ConnectedActivityExternalSyntheticLambda46(
    val activity: ConnectedActivity,
    val scope: RoomActionScope,
    val value: String,
    val message: ChatMessage,
    val secondValue: String
) : Runnable {
    override fun run() {
        ConnectedActivity.roomMessageActionsLambda202(this.activity, this.scope, this.value, this.message, this.secondValue)
    }
}
