/*
 * Feeds every app post-state emission to the post collector, so the profile is re-rendered.
 */
package ir.alrelix.mobile

internal suspend fun ProfileActivity.collectPostState() {
    app.posts.state.collect(ProfileActivityPostCollector(this))
}
