/*
 * One-argument function: each String it receives is forwarded with the bound chat message to
 * updateLambda73.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.ChatMessage

internal class UpdateLambda73(
    private val activity: ConnectedActivity,
    private val message: ChatMessage,
) : (String) -> Any? {
    override fun invoke(first: String): Any? = activity.updateLambda73(message, first)
}
