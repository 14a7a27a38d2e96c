/*
 * Runnable that keeps a session, a name and a direct message and hands all three to the activity's
 * messageActionsLambda182Lambda180 on every run.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.SessionRecord
import ir.alrelix.mobile.model.DirectMessage

internal class MessageActionsLambda182Lambda180(
    private val activity: ConnectedActivity,
    private val session: SessionRecord,
    private val name: String,
    private val message: DirectMessage,
) : Runnable {
    override fun run() = activity.messageActionsLambda182Lambda180(session, name, message)
}
