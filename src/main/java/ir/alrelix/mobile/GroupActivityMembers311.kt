/*
 * Asks the repo to leave the group, and only when that returns true does it refresh app.groups and
 * then finish the activity.
 */
package ir.alrelix.mobile

internal suspend fun GroupActivity.leaveGroup() {
    if (repo.leave()) {
        app.groups.refresh()
        finish()
    }
}
