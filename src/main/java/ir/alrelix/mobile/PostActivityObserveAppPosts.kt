/*
 * Re-renders the current repository state whenever the app's posts change.
 */
package ir.alrelix.mobile

internal suspend fun PostActivity.observeAppPosts() {
    app.posts.state.collect { render(repository.state.value) }
}
