/*
 * Waits 200 milliseconds, then asks the social component to refresh conversations.
 */
package ir.alrelix.mobile

import kotlinx.coroutines.delay

internal suspend fun NativeApplication.delayedConversationsRefresh() {
    delay(200L)
    social.refreshConversations()
}
