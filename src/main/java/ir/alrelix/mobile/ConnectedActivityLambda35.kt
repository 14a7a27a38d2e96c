/*
 * Function0 that returns the result of ConnectedActivity.participantOptionsLambda234Lambda233. The
 * call keeps the stored order of activity, value, extra, scope and label, which differs from the
 * Runnables that take the scope second.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.RoomActionScope

class ConnectedActivityLambda35(private val activity: ConnectedActivity, private val value: String, private val extra: String, private val scope: RoomActionScope, private val label: String) : Function0<Any> {
	override fun invoke(): Any {
		return ConnectedActivity.participantOptionsLambda234Lambda233(activity, value, extra, scope, label)
	}
}
