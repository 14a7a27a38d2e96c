/*
 * Identifies one incoming call notification by user, hashed session owner, call, peer and creation
 * time. This lets a later action be checked against the live session and call. matches needs every
 * field to agree and the call to be incoming.
 */
package ir.alrelix.mobile.notifications

import ir.alrelix.mobile.data.SessionRecord
import ir.alrelix.mobile.model.DirectCall
import ir.alrelix.mobile.model.PostFields

data class CallNoticeTicket(
    val userId: String,
    val owner: String,
    val callId: String,
    val peerId: String,
    val createdAt: Long,
) {
    fun matches(record: SessionRecord?, call: DirectCall?) =
        record != null && record.userId == userId && notificationOwner(record) == owner &&
            call != null && call.id == callId && call.peer.id == peerId && call.createdAt == createdAt && call.incoming

    /**
     * The owner must be 64 lower-case hex characters, the form that fingerprint produces.
     */
    fun valid() = listOf(userId, callId, peerId).all(PostFields::validId) &&
        owner.matches(Regex("[a-f0-9]{64}")) && createdAt > 0

    override fun toString() = "CallNoticeTicket(redacted)"

    companion object {
        fun create(record: SessionRecord, call: DirectCall) =
            CallNoticeTicket(record.userId, notificationOwner(record), call.id, call.peer.id, call.createdAt)
    }
}
