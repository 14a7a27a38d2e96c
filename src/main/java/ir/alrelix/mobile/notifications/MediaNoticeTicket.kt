/*
 * Identifies a media notice by user, a fingerprint of the session token, room id, voice session id
 * and kind. create yields null when the grant has no session token. matches checks a ticket
 * against the current record and grant. toString hides every field.
 */
package ir.alrelix.mobile.notifications

import ir.alrelix.mobile.data.RoomMediaGrant
import ir.alrelix.mobile.data.SessionRecord
import ir.alrelix.mobile.model.PostFields

data class MediaNoticeTicket(
    val userId: String,
    val owner: String,
    val contextId: String,
    val leaseId: String,
    val kind: String,
) {
    companion object {
        /**
         * The token itself is never stored, only its fingerprint.
         */
        fun create(grant: RoomMediaGrant): MediaNoticeTicket? {
            val token = grant.sessionToken
            if (token != null) {
                return MediaNoticeTicket(
                    grant.userId,
                    fingerprint(token),
                    grant.roomId,
                    grant.voiceSessionId,
                    grant.kind,
                )
            }
            return null
        }
    }

    /**
     * The grant must carry the record's raw token, while owner is compared with notificationOwner
     * of the record.
     */
    fun matches(record: SessionRecord?, grant: RoomMediaGrant?): Boolean = record != null &&
        record.userId == userId &&
        notificationOwner(record) == owner &&
        grant?.userId == userId &&
        grant.sessionToken == record.token &&
        grant.roomId == contextId &&
        grant.voiceSessionId == leaseId &&
        grant.kind == kind

    // The owner is a lowercase hex fingerprint of the session token.
    fun valid(): Boolean = listOf(userId, contextId, leaseId).all(PostFields::validId) &&
        owner.matches(Regex("[a-f0-9]{64}")) &&
        kind in setOf("room", "dm")

    /**
     * A fixed text, so printing a ticket never shows ids or the fingerprint.
     */
    override fun toString(): String = "MediaNoticeTicket(redacted)"
}
