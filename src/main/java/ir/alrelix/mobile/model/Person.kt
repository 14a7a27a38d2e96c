/*
 * Holds one room participant as an immutable value and builds it from a peer JSON object, checking
 * the id and limiting the length of text fields.
 */
package ir.alrelix.mobile.model

import org.json.JSONObject

data class Person(
    val id: String,
    val name: String,
    val muted: Boolean,
    val deafened: Boolean,
    val avatar: String? = null,
    val animatedAvatar: String? = null,
    val username: String = name,
    val activity: String? = null,
    val roomRole: String = "member",
    val platformRole: String = "user"
) {
    companion object {
        /** Parse one peer object. Throws when the user id is malformed. */
        fun parse(value: JSONObject): Person {
            val userId = value.getString("userId")
            // The id must be 1 to 128 letters, digits, underscores or hyphens, otherwise require
            // throws IllegalArgumentException.
            require(userId.matches(Regex("[A-Za-z0-9_-]{1,128}")))
            val username = (value.opt("username") as? String)?.take(64) ?: "Member"
            // A blank or non-string nickname becomes null, so name falls back to username:
            // nickname "  " with username "sam" gives name "sam".
            val nickname = (value.opt("nickname") as? String)?.takeIf { it.isNotBlank() }?.take(64)
            // A missing isMuted counts as muted, while a missing isDeafened counts as not
            // deafened.
            return Person(
                id = userId,
                name = nickname ?: username,
                muted = value.optBoolean("isMuted", true),
                deafened = value.optBoolean("isDeafened", false),
                avatar = (value.opt("avatarUrl") as? String)?.takeIf { it.isNotBlank() },
                animatedAvatar = (value.opt("animatedAvatarUrl") as? String)?.takeIf { it.isNotBlank() },
                username = username,
                activity = value.optJSONObject("activity")?.let { activity ->
                    (activity.opt("name") as? String)?.take(128)
                },
                roomRole = value.optString("roomRole", "member"),
                platformRole = value.optString("role", "user")
            )
        }
    }
}
