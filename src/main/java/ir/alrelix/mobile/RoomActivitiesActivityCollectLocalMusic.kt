/*
 * Calls update() on the activity for every local music emission, suspending while collecting.
 */
package ir.alrelix.mobile

suspend fun RoomActivitiesActivity.collectLocalMusic() {
    app.localMusic.collect { update() }
}
