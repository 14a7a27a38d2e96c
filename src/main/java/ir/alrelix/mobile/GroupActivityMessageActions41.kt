/*
 * Removes a message by passing only its id to repo.remove, and suspends until that call returns.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.GroupMessage

internal suspend fun GroupActivity.removeMessage(message: GroupMessage) {
    repo.remove(message.id)
}
