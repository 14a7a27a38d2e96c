/*
 * Each time it runs, passes the activity, a room action scope and a room summary to
 * `openRoom$lambda$248`.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.RoomActionScope
import ir.alrelix.mobile.model.RoomSummary

class `ConnectedActivity$$ExternalSyntheticLambda125`(
    @JvmField val activity: ConnectedActivity,
    @JvmField val scope: RoomActionScope,
    @JvmField val summary: RoomSummary
) : Runnable {
    override fun run() {
        ConnectedActivity.`openRoom$lambda$248`(activity, scope, summary)
    }
}
