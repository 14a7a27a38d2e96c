/*
 * Loads groups through the activity's repository, passing true to its load call.
 */
package ir.alrelix.mobile

internal suspend fun GroupActivity.loadGroups() {
    repo.load(true)
}
