/*
 * Runnable that only calls the activity's messageActionsLambda182Lambda181 when run.
 */
package ir.alrelix.mobile

internal class MessageActionsLambda182Lambda181(private val activity: ConnectedActivity) : Runnable {
    override fun run() = activity.messageActionsLambda182Lambda181()
}
