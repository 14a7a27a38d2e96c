/*
 * Keeps an activity, a room action scope and a music track, and on each run passes all three to
 * RoomActivitiesActivity.confirmTrackRemovalLambda69 in constructor order.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.MusicTrack
import ir.alrelix.mobile.model.RoomActionScope

class RoomActivitiesActivityExternalSyntheticLambda12(val activity: RoomActivitiesActivity, val scope: RoomActionScope, val track: MusicTrack) : Runnable {
    override fun run() {
        RoomActivitiesActivity.confirmTrackRemovalLambda69(this.activity, this.scope, this.track)
    }
}
