/*
 * Finishes the activity, dismissing any open dialog, whenever an account state emission fails
 * valid().
 */
package ir.alrelix.mobile

internal suspend fun RoomMusicUploadActivity.collectAccount() {
    app.account.state.collect {
        if (!valid()) {
            dialog?.dismiss()
            finish()
        }
    }
}
