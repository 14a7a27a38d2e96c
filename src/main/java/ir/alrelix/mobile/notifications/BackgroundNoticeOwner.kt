/*
 * Identifies which signed-in session background notifications belong to, as a user id plus session
 * hash, and checks that pair against a session record.
 */
package ir.alrelix.mobile.notifications

import ir.alrelix.mobile.data.SessionRecord
import ir.alrelix.mobile.model.PostFields

internal data class BackgroundNoticeOwner(
    val userId: String,
    val sessionHash: String
) {
    /**
     * The hash must be exactly 64 lowercase hex characters, so an empty hash fails.
     */
    fun valid() = PostFields.validId(userId) &&
        sessionHash.matches(Regex("[a-f0-9]{64}"))
    fun matches(record: SessionRecord?) =
        record != null && record.userId == userId && notificationOwner(record) == sessionHash

    companion object {
        fun of(record: SessionRecord) = BackgroundNoticeOwner(record.userId, notificationOwner(record))
    }
    // Keep identity out of logs.
    override fun toString() = "BackgroundNoticeOwner(redacted)"
}
