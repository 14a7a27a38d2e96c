/*
 * Runnable that hands its stored activity to ConnectedActivity.challengeLambda29 when run.
 */
package ir.alrelix.mobile

class ConnectedActivityLambda14(private val activity: ConnectedActivity) : Runnable {
	override fun run() {
		ConnectedActivity.challengeLambda29(activity)
	}
}
