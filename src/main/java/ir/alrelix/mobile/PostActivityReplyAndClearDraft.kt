/*
 * Sends a reply, then on success empties the saved draft and the input field and shows the newest
 * reply.
 */
package ir.alrelix.mobile

// Clears the draft only if the reply went through and the draft is unchanged since sending.
internal suspend fun PostActivity.replyAndClearDraft(
    text: String,
    actor: String,
    key: String,
    before: String,
) {
    // Short-circuits left to right, so ownership and draft checks run only after the reply
    // succeeds.
    if (repository.reply(text, actor) && owned() && app.drafts[key] == before) {
        app.draft(key, "")
        input.setText("")
        showNewestReply()
    }
}
