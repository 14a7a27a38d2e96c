/*
 * Ties a token to one room and voice session; it matches only when the token is non-blank and all
 * three values are equal, and toString hides them.
 */
package ir.alrelix.mobile.model

data class RoomActionScope(
    val token: String,
    val roomId: String?,
    val voiceSessionId: String?,
) {
    fun matches(token: String?, roomId: String?, voiceSessionId: String?): Boolean =
        this.token.isNotBlank() &&
            this.token == token &&
            this.roomId == roomId &&
            this.voiceSessionId == voiceSessionId

    override fun toString(): String = "RoomActionScope(redacted)"
}
