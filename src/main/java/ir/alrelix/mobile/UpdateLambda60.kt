/*
 * Runnable that passes its bound room summary to the activity's updateLambda60.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.RoomSummary

internal class UpdateLambda60(
    private val activity: ConnectedActivity,
    private val room: RoomSummary,
) : Runnable {
    override fun run() = activity.updateLambda60(room)
}
