/*
 * Runnable that passes its activity and stored string to
 * ConnectedActivity.updateReplyBarLambda172.
 */
package ir.alrelix.mobile

class ConnectedActivityLambda37(private val activity: ConnectedActivity, private val value: String) : Runnable {
	override fun run() {
		ConnectedActivity.updateReplyBarLambda172(activity, value)
	}
}
