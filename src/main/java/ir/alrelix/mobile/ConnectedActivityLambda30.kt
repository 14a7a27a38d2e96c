/*
 * Runnable that hands its stored activity to ConnectedActivity.loginLambda24 when run.
 */
package ir.alrelix.mobile

class ConnectedActivityLambda30(private val activity: ConnectedActivity) : Runnable {
	override fun run() {
		ConnectedActivity.loginLambda24(activity)
	}
}
