/*
 * Routes room state into the activity, suspending until collection ends.
 */
package ir.alrelix.mobile

internal suspend fun ConnectedActivity.collectRoomState() {
    app.rooms.state.collect(RoomCollector(this))
}
