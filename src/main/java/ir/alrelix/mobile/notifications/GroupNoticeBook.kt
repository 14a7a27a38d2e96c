/*
 * Decides whether a group message should notify, remembering recent message ids per signed-in
 * owner so that repeats and the user's own messages are dropped.
 */
package ir.alrelix.mobile.notifications

import ir.alrelix.mobile.data.SessionRecord
import ir.alrelix.mobile.model.GroupMessage
import ir.alrelix.mobile.model.PresenceStatus

class GroupNoticeBook {
    private val seen = linkedSetOf<String>()
    private var owner: String? = null

    fun accept(
        record: SessionRecord?,
        message: GroupMessage,
        preference: String?,
        enabled: Boolean,
        visibleGroup: String?,
    ): Boolean {
        val next = record?.let { "${it.userId}:${notificationOwner(it)}" }
        // Any change of user or owner, signing out included, forgets all remembered ids.
        if (next != owner) {
            owner = next
            seen.clear()
        }
        // The id is recorded before the filters below, so a filtered message is never
        // reconsidered.
        if (record == null || message.author.id == record.userId || !seen.add(message.id)) {
            return false
        }
        // Keep only the most recent message ids.
        while (seen.size > 512) seen.remove(seen.first())
        return enabled &&
            !message.suppressed &&
            preference in PresenceStatus.choices &&
            preference != "do_not_disturb" &&
            visibleGroup != message.groupId
    }
}
