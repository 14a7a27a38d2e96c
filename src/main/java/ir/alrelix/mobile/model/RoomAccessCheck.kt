package ir.alrelix.mobile.model

import org.json.JSONObject

/** Room access-response classification. */
object RoomAccessCheck {
    /** Decide whether a server 409 names the precise room voice session in scope.
     * The room ID, voice session ID, and `kind=room` tuple must all match. */
    fun ownsConflict(status: Int, value: JSONObject, scope: RoomActionScope): Boolean {
        // Null scope IDs are rejected explicitly, because optString yields an empty string, not
        // null, for absent keys.
        val active = value.optJSONObject("activeVoice")
        return active != null && status == 409 && value.optString("code") == "VOICE_SESSION_CONFLICT" &&
            scope.voiceSessionId != null && scope.roomId != null &&
            active.optString("id") == scope.voiceSessionId &&
            active.optString("kind") == "room" &&
            active.optString("contextId") == scope.roomId
    }
}
