/*
 * Runnable that hands its stored activity to ConnectedActivity.feedPageLambda126 when run.
 */
package ir.alrelix.mobile

class ConnectedActivityLambda40(private val activity: ConnectedActivity) : Runnable {
	override fun run() {
		ConnectedActivity.feedPageLambda126(activity)
	}
}
