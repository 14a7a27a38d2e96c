/*
 * Refreshes conversations, then groups; if the first throws, the second is skipped.
 */
package ir.alrelix.mobile

internal suspend fun ConnectedActivity.refreshMessagesPage() {
    app.social.refreshConversations()
    app.groups.refresh()
}
