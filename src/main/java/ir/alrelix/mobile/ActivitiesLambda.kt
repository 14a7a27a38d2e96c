package ir.alrelix.mobile

// Closes the screen once the session is invalid or the model no longer owns this boundary for the actor.
internal suspend fun RoomMusicUploadActivity.collectActivities() {
    app.activities.state.collect {
        if (!valid() || !model.owns(boundary!!, actor!!)) {
            // Dismissed before finish so no dialog stays attached to a finishing screen.
            dialog?.dismiss()
            finish()
        }
    }
}
