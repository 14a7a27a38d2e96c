/*
 * Wraps a game JSON checked for one viewer. parse requires a valid id, a listed type or "uno", a
 * matching viewerId, a known status, a readable revision, 1 to 10 players with valid ids, a
 * 64-square chess board and at most 200 cards in an own hand; any failure throws. Getters read the
 * stored copy on each call, and toString hides its state.
 */
package ir.alrelix.mobile.model

import org.json.JSONObject

class RoomGame private constructor(
    val value: JSONObject,
) {
    val id: String get() = value.getString("id")
    val revision: Long get() = value.getLong("revision")
    val type: String get() = value.getString("type")
    val status: String get() = value.getString("status")

    companion object {
        val types = linkedMapOf("chess" to "Chess", "snakes" to "Snakes & Ladders", "eights" to "Zand Eights")

        fun parse(value: JSONObject, viewer: String): RoomGame {
            require(PostFields.validId(value.getString("id")))
            require(value.getString("type") in types || value.getString("type") == "uno")
            require(
                value.getString("viewerId") == viewer &&
                    value.getString("status") in setOf("lobby", "playing", "finished"),
            )
            // Throws when PresenceStatus.revision returns null.
            PresenceStatus.revision(value.opt("revision")) ?: require(false)
            val players = value.getJSONArray("players")
            require(players.length() in 1..10)
            repeat(players.length()) { require(PostFields.validId(players.getJSONObject(it).getString("userId"))) }
            val state = value.getJSONObject("state")
            if (value.getString("type") == "chess") require(state.getJSONArray("board").length() == 64)
            if (value.getString("type") in setOf("eights", "uno")) require(state.getJSONArray("ownHand").length() <= 200)
            // Serializing and reparsing makes a separate object, so removing "bridge" leaves the
            // caller's JSON untouched.
            return RoomGame(JSONObject(value.toString()).apply { remove("bridge") })
        }
    }
    override fun toString() = "RoomGame(id=$id, revision=$revision, privateState=redacted)"
}
