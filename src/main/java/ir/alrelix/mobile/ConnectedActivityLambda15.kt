/*
 * Runnable that hands its stored activity to ConnectedActivity.challengeLambda31 when run.
 */
package ir.alrelix.mobile

class ConnectedActivityLambda15(private val activity: ConnectedActivity) : Runnable {
	override fun run() {
		ConnectedActivity.challengeLambda31(activity)
	}
}
