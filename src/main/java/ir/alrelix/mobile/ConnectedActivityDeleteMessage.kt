/*
 * Deletes a direct message through the social service, but only while messageActionsCurrent
 * accepts the given session, peer and message.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.SessionRecord
import ir.alrelix.mobile.model.DirectMessage

internal suspend fun ConnectedActivity.deleteActionMessage(token: SessionRecord, peerId: String, message: DirectMessage) {
    if (messageActionsCurrent(token, peerId, message)) app.social.deleteMessage(message.id)
}
