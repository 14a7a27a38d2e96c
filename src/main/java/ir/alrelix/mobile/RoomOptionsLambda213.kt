/*
 * Binds a room summary and a room scope, returning the activity's roomOptionsLambda213 result on
 * invoke; the class is file-private.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.RoomActionScope
import ir.alrelix.mobile.model.RoomSummary

private class RoomOptionsLambda213(
    private val activity: ConnectedActivity,
    private val room: RoomSummary,
    private val scope: RoomActionScope,
) : () -> Any? {
    override fun invoke(): Any? = activity.roomOptionsLambda213(room, scope)
}
