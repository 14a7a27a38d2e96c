/*
 * A no-argument function that binds an activity and a music track and returns
 * RoomActivitiesActivity.musicLambda28 called with both.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.MusicTrack

class RoomActivitiesActivityExternalSyntheticLambda36(val activity: RoomActivitiesActivity, val track: MusicTrack) : Function0<Any?> {
    override fun invoke(): Any? {
        return RoomActivitiesActivity.musicLambda28(this.activity, this.track)
    }
}
