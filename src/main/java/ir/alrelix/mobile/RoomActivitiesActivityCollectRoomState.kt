/*
 * For each room state emission, dismisses the dialog and finishes if invalid, otherwise calls
 * update().
 */
package ir.alrelix.mobile

suspend fun RoomActivitiesActivity.collectRoomState() {
    app.rooms.state.collect {
        if (!valid()) {
            dialog?.dismiss()
            finish()
        } else {
            update()
        }
    }
}
