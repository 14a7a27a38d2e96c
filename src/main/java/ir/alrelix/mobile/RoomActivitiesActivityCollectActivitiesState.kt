/*
 * Calls update() on the activity for every activities state emission, suspending while collecting.
 */
package ir.alrelix.mobile

suspend fun RoomActivitiesActivity.collectActivitiesState() {
    app.activities.state.collect { update() }
}
