/*
 * A no-argument function that binds an activity, a playlist and a track and returns the result of
 * RoomActivitiesActivity.musicLambda43 called with all three in that order.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.MusicPlaylist
import ir.alrelix.mobile.model.MusicTrack

class RoomActivitiesActivityExternalSyntheticLambda27(val activity: RoomActivitiesActivity, val playlist: MusicPlaylist, val track: MusicTrack) : Function0<Any?> {
    override fun invoke(): Any? {
        return RoomActivitiesActivity.musicLambda43(this.activity, this.playlist, this.track)
    }
}
