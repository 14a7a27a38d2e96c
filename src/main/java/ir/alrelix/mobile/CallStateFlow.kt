/*
 * Collects the app call state, handing each value to a DockUpdateCollector for this activity.
 */
package ir.alrelix.mobile

internal suspend fun RoomActivitiesActivity.collectCallState() { app.callState.collect(DockUpdateCollector(this)) }
