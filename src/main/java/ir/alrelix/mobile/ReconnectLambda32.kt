/*
 * Runnable holding only the activity and calling its reconnectLambda32 when run.
 */
package ir.alrelix.mobile

internal class ReconnectLambda32(private val activity: ConnectedActivity) : Runnable {
    override fun run() = activity.reconnectLambda32()
}
