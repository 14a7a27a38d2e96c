/*
 * Function0 that returns whatever ConnectedActivity.postControlsLambda109 yields for the stored
 * activity.
 */
package ir.alrelix.mobile

import kotlin.jvm.functions.Function0

class ConnectedActivityLambda38(private val activity: ConnectedActivity) : Function0<Any> {
	override fun invoke(): Any {
		return ConnectedActivity.postControlsLambda109(activity)
	}
}
