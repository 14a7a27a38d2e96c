package ir.alrelix.mobile

import android.widget.EditText

internal suspend fun sendRoomMessage(
    activity: ConnectedActivity,
    text: String,
    reply: String?,
    key: String,
    before: String,
    replyKey: String?,
    input: EditText,
    ) {
    val sent = activity.app.rooms.send(text, reply)
    // Only clear the draft if it was not edited while the message was being sent.
    if (!sent || activity.app.drafts[key] != before || replyKey?.let(activity.app.draftReplies::get) != reply) return
    activity.app.draft(key, "")
    // A null replyKey means there is no reply draft to clear.
    if (replyKey != null) activity.app.replyDraft(replyKey, null)
    // Reset the view only if it is still the active editor, since another room's editor keeps its
    // text.
    if (activity.editor === input) {
        input.setText("")
        activity.updateRoomReply()
    }
}
