/*
 * Passes a moderation action for participant id to the app's room service, suspending until
 * moderate returns.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.RoomActionScope

internal suspend fun participantApproveFirst(
    activity: ConnectedActivity,
    boundary: RoomActionScope,
    id: String,
    action: String,
) {
    // Forwards boundary unchanged to rooms.moderate.
    activity.app.rooms.moderate(boundary, id, action)
}
