/*
 * Runnable holding only the activity and calling its startDirectCallLambda166.
 */
package ir.alrelix.mobile

internal class StartDirectCallLambda166(private val activity: ConnectedActivity) : Runnable {
    override fun run() = activity.startDirectCallLambda166()
}
