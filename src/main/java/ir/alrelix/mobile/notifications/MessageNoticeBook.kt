/*
 * Decides whether an incoming direct message raises a notice. Message ids are deduplicated per
 * user and owner key in a history of at most 512 ids.
 */
package ir.alrelix.mobile.notifications

import ir.alrelix.mobile.data.SessionRecord
import ir.alrelix.mobile.model.DirectMessage
import ir.alrelix.mobile.model.PresenceStatus

internal class MessageNoticeBook {
    private var owner: String? = null
    private val seen = LinkedHashSet<String>()

    fun accept(
        record: SessionRecord?,
        message: DirectMessage,
        preference: String?,
        enabled: Boolean,
        visiblePeer: String?,
    ): Boolean {
        val current = record?.let { "${it.userId}:${notificationOwner(it)}" }
        if (current != owner) {
            owner = current
            seen.clear()
        }
        // The id is added last, so messages that fail an earlier check are not recorded.
        if (
            record == null ||
            message.to != record.userId ||
            message.from == record.userId ||
            message.deletedAt > 0 ||
            message.type !in setOf("text", "file", "voice") ||
            !seen.add(message.id)
        ) return false
        // Drop the oldest ids once the history is full.
        while (seen.size > 512) seen.remove(seen.first())
        // The id is already recorded, so a message suppressed here will not notify if delivered
        // again.
        if (!enabled || preference !in PresenceStatus.choices) return false
        // No notice while the sender's chat is the visible one.
        return preference != "do_not_disturb" && visiblePeer != message.from
    }
}
