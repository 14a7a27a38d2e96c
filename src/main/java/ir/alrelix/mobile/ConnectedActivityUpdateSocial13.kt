/*
 * Delegates profile-post loading, with its older flag, to the app's social component.
 */
package ir.alrelix.mobile

internal suspend fun ConnectedActivity.loadProfilePosts(older: Boolean) {
    app.social.loadProfilePosts(older)
}
