/*
 * No-argument function object that keeps a session, a name and a direct message, then returns the
 * activity's messageActionsLambda178 result for them each time it is invoked.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.SessionRecord
import ir.alrelix.mobile.model.DirectMessage

internal class MessageActionsLambda178(
    private val activity: ConnectedActivity,
    private val session: SessionRecord,
    private val name: String,
    private val message: DirectMessage,
) : () -> Any? {
    override fun invoke(): Any? = activity.messageActionsLambda178(session, name, message)
}
