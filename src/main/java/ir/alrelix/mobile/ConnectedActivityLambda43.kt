/*
 * Function0 that returns what ConnectedActivity.roomMessageActionsLambda196 gives for the stored
 * activity, room action scope, string and chat message, in that order.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.ChatMessage
import ir.alrelix.mobile.model.RoomActionScope

class ConnectedActivityLambda43(private val activity: ConnectedActivity, private val scope: RoomActionScope, private val value: String, private val message: ChatMessage) : Function0<Any> {
	override fun invoke(): Any {
		return ConnectedActivity.roomMessageActionsLambda196(activity, scope, value, message)
	}
}
