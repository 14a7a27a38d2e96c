/*
 * Sends a reply, then clears the stored draft and reply target only if both still match the values
 * captured for this send.
 */
package ir.alrelix.mobile

import android.widget.EditText

internal class SubmitReplyTask(
    private val activity: ConnectedActivity,
    private val text: String,
    private val replyId: String?,
    private val conversationId: String,
    private val snapshot: String,
    private val expected: EditText,
) {
    suspend fun execute() {
        val sent = activity.app.social.send(text, replyId)
        if (sent && activity.app.drafts[conversationId] == snapshot && activity.app.draftReplies[conversationId] == replyId) {
            activity.app.draft(conversationId, "")
            activity.app.replyDraft(conversationId, null)
            // Clears the field only if the activity still shows the same editor, so a replaced
            // editor keeps its text.
            if (activity.editor === expected) {
                expected.setText("")
                activity.updateReplyBar()
            }
        }
    }
}
