/*
 * A no-argument function that binds an activity and a music track and returns
 * RoomActivitiesActivity.musicLambda36 called with both.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.MusicTrack

class RoomActivitiesActivityExternalSyntheticLambda21(val activity: RoomActivitiesActivity, val track: MusicTrack) : Function0<Any?> {
    override fun invoke(): Any? {
        return RoomActivitiesActivity.musicLambda36(this.activity, this.track)
    }
}
