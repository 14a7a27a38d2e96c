/*
 * Runnable that hands its stored activity to
 * ConnectedActivity.roomMessageActionsLambda200Lambda199 when run.
 */
package ir.alrelix.mobile

class ConnectedActivityLambda27(private val activity: ConnectedActivity) : Runnable {
	override fun run() {
		ConnectedActivity.roomMessageActionsLambda200Lambda199(activity)
	}
}
