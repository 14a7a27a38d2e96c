/*
 * Builds a member's room permissions, either from a server JSON object or derived from their role
 * in a room summary, and turns them into the moderation action names available against a given
 * participant.
 */
package ir.alrelix.mobile.model

import org.json.JSONObject

data class RoomPermissions(
    val role: String = "member",
    val manageParticipants: Boolean = false,
    val manageRoles: Boolean = false,
    val transferHost: Boolean = false,
) {
    companion object {
        fun parse(value: JSONObject?): RoomPermissions = value?.let {
            RoomPermissions(
                role = it.optString("role", "member"),
                manageParticipants = it.optBoolean("manageParticipants"),
                manageRoles = it.optBoolean("manageRoles"),
                transferHost = it.optBoolean("transferHost"),
            )
        } ?: RoomPermissions()

        /**
         * A missing owner gives default member permissions. In a permanent public room only owner
         * and admin keep role management and nobody gets host transfer; a "host" there gets
         * participant management only.
         */
        fun fromRoom(room: RoomSummary, owner: String): RoomPermissions {
            val role = room.participants.firstOrNull { it.id == owner }?.roomRole
                ?: return RoomPermissions()
            val moderator = role in setOf("owner", "admin", "host")
            val managed = room.permanent && room.visibility == "public"
            return RoomPermissions(
                role = role,
                manageParticipants = moderator || role == "room_moderator",
                manageRoles = moderator && (!managed || role in setOf("owner", "admin")),
                transferHost = moderator && !managed,
            )
        }
    }

    /**
     * Returns nothing without participant management or when acting on oneself. A target with
     * platform rank 30 or higher can only be moderated by a higher-ranked actor, so one admin
     * cannot moderate another. The host can only be acted on by a room owner.
     */
    fun actions(actor: String, target: Person, room: RoomSummary): List<String> {
        if (!manageParticipants || actor == target.id) return emptyList()
        val rank = mapOf("owner" to 40, "admin" to 30)
        val actorPlatform = rank[room.participants.firstOrNull { it.id == actor }?.platformRole] ?: 0
        val targetPlatform = rank[target.platformRole] ?: 0
        val canModerate = targetPlatform < 30 || actorPlatform > targetPlatform
        val canActOnHost = target.id != room.hostId || role == "owner" || actor == room.hostId
        val values = mutableListOf<String>()
        if (canModerate && canActOnHost) {
            values += if (target.id in room.moderatorMuted) "unmute" else "mute"
            if (target.id != room.hostId) values += "kick"
            if (manageRoles && target.id != room.hostId && targetPlatform < 30) {
                values += if (target.roomRole == "dj") "revoke_dj" else "grant_dj"
            }
        }
        // Host transfer ignores the rank and host checks above.
        if (transferHost && target.id != room.hostId) values += "transfer_host"
        return values
    }
}
