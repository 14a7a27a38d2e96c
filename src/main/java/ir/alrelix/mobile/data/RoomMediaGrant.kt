/*
 * Holds the credentials for joining a room's voice session, with a check for whether two grants
 * belong to the same session.
 */
package ir.alrelix.mobile.data

data class RoomMediaGrant(
    val userId: String,
    val roomId: String,
    val name: String,
    val voiceSessionId: String,
    val token: String,
    val endpoint: String = "",
    val kind: String = "room",
    val sessionToken: String? = null
) {
    /**
     * Name, token and endpoint are not compared, so a refreshed token still counts as the same
     * session.
     */
    fun sameSession(other: RoomMediaGrant?): Boolean = other != null && userId == other.userId &&
        roomId == other.roomId && voiceSessionId == other.voiceSessionId && kind == other.kind &&
        sessionToken == other.sessionToken
    /**
     * Replaces the data-class toString, which would print the tokens.
     */
    override fun toString(): String = "RoomMediaGrant(redacted)"
}
