/*
 * A no-argument function that binds an activity and a music playlist and returns
 * RoomActivitiesActivity.musicLambda40 called with both.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.MusicPlaylist

class RoomActivitiesActivityExternalSyntheticLambda24(val activity: RoomActivitiesActivity, val playlist: MusicPlaylist) : Function0<Any?> {
    override fun invoke(): Any? {
        return RoomActivitiesActivity.musicLambda40(this.activity, this.playlist)
    }
}
