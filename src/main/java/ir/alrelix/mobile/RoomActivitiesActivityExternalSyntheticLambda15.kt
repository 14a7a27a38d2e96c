/*
 * Stores an activity, a room action scope, a string value and a no-argument callback, and passes
 * them in that order to RoomActivitiesActivity.confirmLambda71 when run.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.RoomActionScope

class RoomActivitiesActivityExternalSyntheticLambda15(val activity: RoomActivitiesActivity, val scope: RoomActionScope, val value: String, val callback: Function0<Any?>) : Runnable {
    override fun run() {
        RoomActivitiesActivity.confirmLambda71(this.activity, this.scope, this.value, this.callback)
    }
}
