/*
 * Checks an event against the current room and voice session: missing or null fields pass, present
 * ones must match, and a null expectation rejects.
 */
package ir.alrelix.mobile.model

import org.json.JSONObject

object RoomEventScope {
    fun matches(
        value: JSONObject,
        room: String?,
        lease: String?,
    ): Boolean {
        if (room == null || lease == null) return false
        return listOf("roomId" to room, "voiceSessionId" to lease).all { (name, expected) ->
            !value.has(name) || value.isNull(name) || value.opt(name) == expected
        }
    }
}
