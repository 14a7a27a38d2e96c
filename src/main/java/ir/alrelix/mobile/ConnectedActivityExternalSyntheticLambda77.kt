/*
 * Captures an activity, a room summary, a string and a scope; invoke forwards all four, in that
 * order, to roomOptionsLambda210 and returns its result.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.RoomActionScope
import ir.alrelix.mobile.model.RoomSummary

class ConnectedActivityExternalSyntheticLambda77(
    val activity: ConnectedActivity,
    val summary: RoomSummary,
    val value: String,
    val scope: RoomActionScope
) : Function0<Any?> {
    override fun invoke(): Any? {
        return ConnectedActivity.roomOptionsLambda210(this.activity, this.summary, this.value, this.scope)
    }
}
