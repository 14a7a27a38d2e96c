/*
 * Asks the social layer to load the feed for the snapshot's current tab.
 */
package ir.alrelix.mobile

internal class LoadFeedTask(private val activity: ConnectedActivity) {
    suspend fun execute() {
        activity.app.social.loadFeed(activity.socialSnapshot.feedTab, true)
    }
}
