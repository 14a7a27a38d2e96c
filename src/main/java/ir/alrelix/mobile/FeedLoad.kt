/*
 * Passes the given id to app.social.loadFeed and suspends until that call returns.
 */
package ir.alrelix.mobile

internal suspend fun ConnectedActivity.loadFeedButton(id: String) {
    app.social.loadFeed(id)
}
