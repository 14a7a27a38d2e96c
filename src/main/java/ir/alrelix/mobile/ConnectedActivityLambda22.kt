/*
 * Runnable that stores an activity, a scope and two strings, then passes them in that order to
 * ConnectedActivity.participantOptionsLambda234Lambda229.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.RoomActionScope

class ConnectedActivityLambda22(private val activity: ConnectedActivity, private val scope: RoomActionScope, private val value: String, private val extra: String) : Runnable {
	override fun run() {
		ConnectedActivity.participantOptionsLambda234Lambda229(activity, scope, value, extra)
	}
}
