/*
 * Declares a value type pairing a room user with an expiry and a conversation epoch.
 */
package ir.alrelix.mobile.data

/**
 * As a data class, equals and hashCode compare all three fields together.
 */
data class TypingPresence(val user: RoomUser, val expiresAt: Long, val conversationEpoch: String)
