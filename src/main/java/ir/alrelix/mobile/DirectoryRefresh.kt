/*
 * Suspends while app.rooms refreshes; this function changes nothing on the activity itself.
 */
package ir.alrelix.mobile

suspend fun ConnectedActivity.refreshDirectory() {
    app.rooms.refresh()
}
