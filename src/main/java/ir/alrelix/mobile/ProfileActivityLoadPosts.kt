/*
 * Forwards a post load, newer or older, to the repository.
 */
package ir.alrelix.mobile

internal suspend fun ProfileActivity.loadPosts(older: Boolean) {
    repository.loadProfilePosts(older)
}
