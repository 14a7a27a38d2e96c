/*
 * A no-argument function that binds an activity and its RoomMusic and returns
 * RoomActivitiesActivity.musicLambda17 called with both.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.RoomMusic

class RoomActivitiesActivityExternalSyntheticLambda29(val activity: RoomActivitiesActivity, val music: RoomMusic) : Function0<Any?> {
    override fun invoke(): Any? {
        return RoomActivitiesActivity.musicLambda17(this.activity, this.music)
    }
}
