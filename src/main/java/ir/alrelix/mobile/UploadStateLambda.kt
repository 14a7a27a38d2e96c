/*
 * Re-runs update() on every emission of the model's upload state, suspending while it collects.
 */
package ir.alrelix.mobile

internal suspend fun RoomMusicUploadActivity.collectUploadState() {
    model.upload.state.collect { update() }
}
