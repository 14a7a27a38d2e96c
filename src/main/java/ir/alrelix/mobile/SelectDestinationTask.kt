/*
 * Refreshes data for the chosen destination: the feed, conversations and groups, or the user's own
 * profile.
 */
package ir.alrelix.mobile

internal class SelectDestinationTask(
    private val activity: ConnectedActivity,
    private val value: String,
) {
    suspend fun execute() {
        // Unknown values do nothing, and "you" is skipped when there is no session or user id.
        when (value) {
            "feed" -> activity.app.social.refreshCurrentFeed()
            "messages" -> {
                activity.app.social.refreshConversations()
                activity.app.groups.refresh()
            }
            "you" -> activity.accountSnapshot.session?.userId?.let { activity.app.social.loadProfile(it) }
        }
    }
}
