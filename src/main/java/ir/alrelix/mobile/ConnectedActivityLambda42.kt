/*
 * Runnable that passes its activity and stored string to ConnectedActivity.feedPageLambda127.
 */
package ir.alrelix.mobile

class ConnectedActivityLambda42(private val activity: ConnectedActivity, private val value: String) : Runnable {
	override fun run() {
		ConnectedActivity.feedPageLambda127(activity, value)
	}
}
