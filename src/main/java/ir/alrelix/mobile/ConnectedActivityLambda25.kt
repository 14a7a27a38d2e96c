/*
 * Function0 that returns whatever ConnectedActivity.streamViewersLambda91 yields for the stored
 * activity.
 */
package ir.alrelix.mobile

import kotlin.jvm.functions.Function0

class ConnectedActivityLambda25(private val activity: ConnectedActivity) : Function0<Any> {
	override fun invoke(): Any {
		return ConnectedActivity.streamViewersLambda91(activity)
	}
}
