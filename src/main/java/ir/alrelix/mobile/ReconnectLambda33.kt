/*
 * Runnable holding only the activity and calling its reconnectLambda33 when run.
 */
package ir.alrelix.mobile

internal class ReconnectLambda33(private val activity: ConnectedActivity) : Runnable {
    override fun run() = activity.reconnectLambda33()
}
