/*
 * Responds to a message notice by refreshing the group list or the conversation list, then opening
 * the target only if navigation is still current for the same signed-in session.
 */
package ir.alrelix.mobile

import android.widget.Toast
import ir.alrelix.mobile.data.SessionRecord
import ir.alrelix.mobile.data.SessionState
import ir.alrelix.mobile.notifications.MessageNoticeTarget
import ir.alrelix.mobile.notifications.messageNoticeNavigationCurrent

internal suspend fun ConnectedActivity.handleMessageNotice(target: MessageNoticeTarget, revision: Long, token: SessionRecord) {
    if (target.kind == "group") app.groups.refresh() else app.social.refreshConversations()
    // The refresh suspends, so the revision, the started flag and whether this session is still
    // signed in are checked afterwards, and an outdated notice is dropped.
    if (!messageNoticeNavigationCurrent(
            revision,
            navigationRevision,
            started,
            token == app.account.state.value.session &&
                app.account.state.value.status == SessionState.Status.SIGNED_IN,
        )
    ) return
    if (target.kind == "group") {
        // A group opens only when the refreshed list has no error and still contains it, and its
        // pending notices are cancelled before it opens.
        if (app.groups.state.value.listError == null && app.groups.state.value.groups.any { it.id == target.id }) {
            app.messageNotices.cancelGroup(target.id)
            openGroup(target.id)
        } else Toast.makeText(this, "This group is unavailable. Refresh your messages.", Toast.LENGTH_SHORT).show()
    } else app.social.state.value.friends.firstOrNull { it.id == target.id }?.let(::openThread)
}
