/*
 * Models one direct call and builds it from a JSON object whose fields are flat, with the peer's
 * details kept beside the call's own fields. parse checks each field in turn. Any missing key,
 * failed require or error() throws inside runCatching, so a bad payload yields null instead of an
 * exception. incoming and terminal read the state and direction strings against the fixed sets in
 * the companion.
 */
package ir.alrelix.mobile.model

import org.json.JSONObject

data class DirectCall(
    val id: String,
    val requestId: String,
    val state: String,
    val direction: String,
    val peer: PublicUser,
    val roomName: String,
    val video: Boolean,
    val revision: Long,
    val createdAt: Long,
    val notice: String? = null,
) {
    /**
     * This is true only while the call is still ringing, so an incoming call that has been
     * accepted reports false.
     */
    val incoming: Boolean get() = state == "ringing" && direction == "incoming"
    val terminal: Boolean get() = state in terminalStates

    /**
     * Only the id and state are printed, which keeps the peer, room and request id out of logs.
     */
    override fun toString(): String = "DirectCall(id=$id, state=$state, details=redacted)"

    companion object {
        val terminalStates = setOf("ended", "declined", "cancelled", "missed", "failed", "busy", "replaced")
        val states = terminalStates + setOf("ringing", "connecting", "active", "reconnecting", "ending")

        fun parse(value: JSONObject, owner: String): DirectCall? = runCatching {
            val id = value.getString("callId")
            val peerId = value.getString("peerId")
            val callerId = value.getString("callerId")
            // All three ids must pass PostFields::validId, and the peer can never be the owner.
            require(listOf(id, peerId, callerId).all(PostFields::validId) && peerId != owner)
            val direction = value.getString("direction")
            require(direction in setOf("incoming", "outgoing"))
            // An outgoing call must have been placed by the owner, and an incoming one by the
            // peer.
            require(if (direction == "outgoing") callerId == owner else callerId == peerId)
            val state = value.getString("state")
            require(state in states)
            // A null from PresenceStatus.revision becomes an error, so parse returns null.
            val revision = PresenceStatus.revision(value.opt("revision")) ?: error("Invalid revision")
            require(revision > 0)
            val createdAt = PresenceStatus.revision(value.opt("createdAt")) ?: error("Invalid creation time")
            require(createdAt > 0)
            val roomName = value.getString("roomName")
            require(roomName.length in 1..128 && roomName.matches(Regex("[A-Za-z0-9_-]+")))
            val requestId = value.getString("requestId")
            require(requestId.length in 1..128 && requestId.matches(Regex("[A-Za-z0-9._:-]+")))
            val video = value.opt("isVideo")
            // Only a real JSON boolean passes, so a string such as "true" rejects the whole call.
            require(video is Boolean)
            // The nickname falls back to peerUsername and then to "Participant" when both keys are
            // missing.
            val peer = PublicUser.parse(
                JSONObject()
                    .put("userId", peerId)
                    .put("username", value.optString("peerUsername", ""))
                    .put("nickname", value.optString("peerNickname", value.optString("peerUsername", "Participant")))
                    .put("avatarUrl", value.opt("peerAvatarUrl") ?: JSONObject.NULL),
            )
            // Any notice other than "do_not_disturb" or "silenced" is stored as null.
            DirectCall(
                id,
                requestId,
                state,
                direction,
                peer,
                roomName,
                value.optBoolean("isVideo"),
                revision,
                createdAt,
                (value.opt("notificationNotice") as? String)?.takeIf { it in setOf("do_not_disturb", "silenced") },
            )
        }.getOrNull()
    }
}
