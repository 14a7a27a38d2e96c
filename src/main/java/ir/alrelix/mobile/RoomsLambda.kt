package ir.alrelix.mobile

import ir.alrelix.mobile.model.RoomMusicPermissions

// Closes the screen once the actor may no longer upload music to the current room;
// a missing current room is ignored.
internal suspend fun RoomMusicUploadActivity.collectRooms() {
    app.rooms.state.collect { snapshot ->
        if (!valid() || !RoomMusicPermissions.upload(snapshot.current ?: return@collect, actor!!)) {
            dialog?.dismiss()
            finish()
        }
    }
}
