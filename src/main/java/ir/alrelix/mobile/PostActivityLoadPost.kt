/*
 * Loads the post for this activity's id through the repository, suspending until done.
 */
package ir.alrelix.mobile

internal suspend fun PostActivity.loadPost() {
    repository.load(id, true)
}
