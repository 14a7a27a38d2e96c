package ir.alrelix.mobile.model

import org.json.JSONObject

data class RoomSummary(
    val id: String,
    val name: String,
    val description: String,
    val count: Int,
    val password: Boolean,
    val participants: List<Person>,
    val moderatorMuted: Set<String> = emptySet(),
    val category: String = "General",
    val iconKey: String = "radio",
    val capacity: Int? = null,
    val atCapacity: Boolean = false,
    val inviteCode: String? = null,
    val hostId: String? = null,
    val permanent: Boolean = false,
    val visibility: String = "public",
    val postingAllowed: Boolean = true,
    val uploadsAllowed: Boolean = true,
    val callsAllowed: Boolean = true,
    val slowModeSeconds: Int = 0,
    val welcome: String = "",
    val pinned: String = "",
    val musicAllowed: Boolean = true
) {
    companion object {
        fun parse(value: JSONObject): RoomSummary {
            val id = value.getString("id")
            // Room IDs must be 1 to 128 letters, digits, underscores or hyphens. Anything else,
            // such as "room 1", makes require throw, so the whole summary is rejected rather than
            // kept with a bad ID.
            require(id.matches(Regex("[A-Za-z0-9_-]{1,128}"))) // BOUNDARY: parser input is untrusted; invalid room IDs must fail closed.
            // optJSONArray gives null for a missing or non-array field, which parses as an empty
            // list. Only the first 200 entries are read, and a non-object entry makes
            // getJSONObject throw.
            val plist = value.optJSONArray("participants")
            // Invalid muted IDs are skipped rather than failing the parse, and duplicates collapse
            // in the set.
            val mlist = value.optJSONArray("serverMutedUsers")
            // Arguments are positional, so they must follow the constructor's field order. A
            // capacity of zero or less becomes null, and slow mode is clamped, so 5000 becomes
            // 3600.
            return RoomSummary(
                id,
                value.getString("name").take(100), // BOUNDARY: room names are capped at 100 characters.
                (value.opt("description") as? String).orEmpty().take(300), // BOUNDARY: non-string or oversized descriptions are normalized.
                value.optInt("participantCount").coerceAtLeast(0),
                value.optBoolean("hasPassword"),
                (0 until minOf(plist?.length() ?: 0, 200)).map { Person.parse(plist!!.getJSONObject(it)) }, // BOUNDARY: participant lists are capped at 200 entries.
                (0 until minOf(mlist?.length() ?: 0, 200)).mapNotNull { mlist?.optString(it)?.takeIf { id -> id.matches(Regex("[A-Za-z0-9_-]{1,128}")) } }.toSet(), // BOUNDARY: muted participant identities must be valid IDs.
                (value.opt("category") as? String)?.trim()?.take(32)?.takeIf { it.isNotEmpty() } ?: "General", // BOUNDARY: null/empty categories fall back to "General".
                (value.opt("iconKey") as? String)?.take(64) ?: "radio", // BOUNDARY: missing icon keys fall back to "radio".
                value.optInt("capacity").takeIf { it > 0 },
                value.optBoolean("atCapacity"),
                (value.opt("inviteCode") as? String)?.takeIf { RoomCode.valid(it) }, // BOUNDARY: accept only valid invite codes.
                (value.opt("hostId") as? String)?.takeIf { PostFields.validId(it) }, // BOUNDARY: malformed host IDs are dropped.
                value.optBoolean("isPermanent"),
                value.optString("visibility", "public"),
                value.optBoolean("postingAllowed", true),
                value.optBoolean("uploadsAllowed", true),
                value.optBoolean("callsAllowed", true),
                value.optInt("slowModeSeconds").coerceIn(0, 3600),
                (value.opt("welcomeMessage") as? String).orEmpty().take(2000),
                (value.opt("pinnedContent") as? String ?: "").take(4000),
                value.optBoolean("musicAllowed", true)
            )
        }
    }
}
