/*
 * Sends group text, then refreshes the group list whether or not the send succeeded.
 */
package ir.alrelix.mobile

internal suspend fun GroupActivity.sendGroupText(text: String, before: String) {
    // Clearing happens only if the stored draft still equals before, so text typed while sending
    // is kept.
    if (repo.send(text) && valid() && app.drafts[draftKey] == before) {
        app.draft(draftKey, "")
        input.setText("")
    }
    app.groups.refresh()
}
