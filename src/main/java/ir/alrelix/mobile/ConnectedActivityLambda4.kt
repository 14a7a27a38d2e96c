/*
 * Runnable that hands its stored activity to ConnectedActivity.roomLambda43 when run.
 */
package ir.alrelix.mobile

class ConnectedActivityLambda4(private val activity: ConnectedActivity) : Runnable {
	override fun run() {
		ConnectedActivity.roomLambda43(activity)
	}
}
