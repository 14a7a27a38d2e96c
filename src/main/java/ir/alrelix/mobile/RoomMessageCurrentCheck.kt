/*
 * Wraps a scope, epoch and message into a no-argument Boolean function that re-runs
 * roomMessageActionsCurrent each time it is invoked.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.ChatMessage
import ir.alrelix.mobile.model.RoomActionScope

internal class RoomMessageCurrentCheck(
    private val activity: ConnectedActivity,
    private val boundary: RoomActionScope,
    private val epoch: String,
    private val message: ChatMessage,
    ) : () -> Boolean {
    override fun invoke() = roomMessageActionsCurrent(activity, boundary, epoch, message)
}
