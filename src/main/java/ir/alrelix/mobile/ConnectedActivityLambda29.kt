/*
 * Runnable that hands its stored activity to ConnectedActivity.loginLambda23 when run.
 */
package ir.alrelix.mobile

class ConnectedActivityLambda29(private val activity: ConnectedActivity) : Runnable {
	override fun run() {
		ConnectedActivity.loginLambda23(activity)
	}
}
