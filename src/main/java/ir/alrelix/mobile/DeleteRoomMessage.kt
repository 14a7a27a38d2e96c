/*
 * Forwards a message deletion to the app's rooms object, passing the action scope, message id and
 * epoch.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.ChatMessage
import ir.alrelix.mobile.model.RoomActionScope

internal suspend fun deleteRoomMessage(
    activity: ConnectedActivity,
    scope: RoomActionScope,
    message: ChatMessage,
    epoch: String,
) {
    activity.app.rooms.deleteFile(scope, message.id, epoch)
}
