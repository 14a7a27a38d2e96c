/*
 * Sends an emoji reaction on a message via the app's rooms object, with the epoch.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.ChatMessage

internal suspend fun reactRoomMessage(
    activity: ConnectedActivity,
    message: ChatMessage,
    emoji: String,
    epoch: String,
) {
    activity.app.rooms.react(message.id, emoji, epoch)
}
