/*
 * Runnable that hands its stored activity to ConnectedActivity.profilePageLambda128 when run.
 */
package ir.alrelix.mobile

class ConnectedActivityLambda36(private val activity: ConnectedActivity) : Runnable {
	override fun run() {
		ConnectedActivity.profilePageLambda128(activity)
	}
}
