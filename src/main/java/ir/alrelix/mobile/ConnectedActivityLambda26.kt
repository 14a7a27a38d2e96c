/*
 * Runnable that forwards its activity, room action scope, string and chat message, in that order,
 * to ConnectedActivity.roomMessageActionsLambda200Lambda198.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.ChatMessage
import ir.alrelix.mobile.model.RoomActionScope

class ConnectedActivityLambda26(private val activity: ConnectedActivity, private val scope: RoomActionScope, private val value: String, private val message: ChatMessage) : Runnable {
	override fun run() {
		ConnectedActivity.roomMessageActionsLambda200Lambda198(activity, scope, value, message)
	}
}
