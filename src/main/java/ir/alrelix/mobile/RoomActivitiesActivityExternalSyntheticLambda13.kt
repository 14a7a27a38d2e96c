/*
 * Captures an activity, scope, string value, one-argument callback and label, and on run passes
 * all five unchanged and in constructor order to RoomActivitiesActivity.chooseLambda70.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.RoomActionScope

class RoomActivitiesActivityExternalSyntheticLambda13(val activity: RoomActivitiesActivity, val scope: RoomActionScope, val value: String, val callback: Function1<String, Any?>, val label: String) : Runnable {
    override fun run() {
        RoomActivitiesActivity.chooseLambda70(this.activity, this.scope, this.value, this.callback, this.label)
    }
}
