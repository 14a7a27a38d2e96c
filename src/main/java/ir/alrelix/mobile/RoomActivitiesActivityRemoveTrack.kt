/*
 * Removes a track through the app's activities component, passing only the track's id.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.MusicTrack

suspend fun RoomActivitiesActivity.removeTrack(track: MusicTrack) {
    app.activities.removeTrack(track.id)
}
