/*
 * Runnable that hands its stored activity to
 * ConnectedActivity.participantOptionsLambda234Lambda231 when run.
 */
package ir.alrelix.mobile

class ConnectedActivityLambda34(private val activity: ConnectedActivity) : Runnable {
	override fun run() {
		ConnectedActivity.participantOptionsLambda234Lambda231(activity)
	}
}
