/*
 * Suspends while the app's activities component runs sync with the argument true.
 */
package ir.alrelix.mobile

suspend fun RoomActivitiesActivity.syncActivities() {
    app.activities.sync(true)
}
