/*
 * Runnable that passes its bound room summary to the activity's updateLambda58.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.RoomSummary

internal class UpdateLambda58(
    private val activity: ConnectedActivity,
    private val room: RoomSummary,
) : Runnable {
    override fun run() = activity.updateLambda58(room)
}
