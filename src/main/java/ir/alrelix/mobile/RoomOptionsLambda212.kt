/*
 * Function object that binds a name, a room summary and a room scope, returning the activity's
 * roomOptionsLambda212 result when invoked.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.RoomActionScope
import ir.alrelix.mobile.model.RoomSummary

internal class RoomOptionsLambda212(
    private val activity: ConnectedActivity,
    private val name: String,
    private val room: RoomSummary,
    private val scope: RoomActionScope,
) : () -> Any? {
    override fun invoke(): Any? = activity.roomOptionsLambda212(name, room, scope)
}
