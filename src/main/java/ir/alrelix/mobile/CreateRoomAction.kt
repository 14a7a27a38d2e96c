package ir.alrelix.mobile

import ir.alrelix.mobile.model.RoomActionScope

internal suspend fun ConnectedActivity.createRoomAction(
    boundary: RoomActionScope,
    title: String,
    secret: String,
    originScreen: String,
) {
    // Leave before creating anything if this screen no longer owns the action.
    if (!ownsRoomAction(boundary)) return
    val result = app.rooms.create(title, secret) ?: return
    // Only show the room if the screen that started the action is still in front and idle.
    if (started && resumed && !isFinishing && !isDestroyed && screenKey == originScreen && activeDialog == null &&
        ownsRoomAction(result)
    ) {
        // Take the rooms state as it is now, so render shows it.
        roomSnapshot = app.rooms.state.value
        showRoom = true
        render()
    }
}
