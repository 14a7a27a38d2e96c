/*
 * Sends an emoji reaction to one chat message, passing its id and epoch to the rooms layer.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.ChatMessage

internal class ReactTask(
    private val activity: ConnectedActivity,
    private val message: ChatMessage,
    private val emoji: String,
) {
    suspend fun execute() {
        activity.app.rooms.react(message.id, emoji, message.epoch)
    }
}
