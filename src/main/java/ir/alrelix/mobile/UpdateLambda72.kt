/*
 * Returns the activity's updateLambda72 result for the chat message bound at construction.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.ChatMessage

internal class UpdateLambda72(
    private val activity: ConnectedActivity,
    private val message: ChatMessage,
) : () -> Any? {
    override fun invoke(): Any? = activity.updateLambda72(message)
}
