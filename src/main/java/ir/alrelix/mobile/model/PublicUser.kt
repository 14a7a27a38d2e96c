/*
 * Turns one server JSON profile into a PublicUser, rejecting malformed identity fields and
 * trimming or defaulting display fields. Parsing throws on a missing or invalid userId or
 * username, while the other fields fall back to null, empty, offline, zero or false when absent.
 */
package ir.alrelix.mobile.model

import org.json.JSONObject

/** Sanitized public profile loaded from the server. */
data class PublicUser(
    val id: String,
    val username: String,
    val name: String,
    val bio: String,
    val avatar: String?,
    val animatedAvatar: String? = null,
    val status: String = "offline",
    val activity: String? = null,
    val presenceRevision: Long = 0,
    val onlineOnMobile: Boolean = false,
) {
    companion object {
        fun parse(value: JSONObject): PublicUser {
            val id = value.getString("userId")
            require(id.matches(Regex("[A-Za-z0-9_-]{1,128}")))
            val username = value.getString("username")
            require(username.length <= 64)
            // A blank nickname counts as absent, so name falls back to the username.
            val nickname = (value.opt("nickname") as? String)?.takeIf(String::isNotBlank)
            // onlineOnMobile holds only when the flag is exactly true and status is online, busy
            // or do_not_disturb.
            return PublicUser(
                id = id,
                username = username,
                name = nickname?.take(64) ?: username,
                bio = (value.opt("bio") as? String).orEmpty().take(500),
                avatar = (value.opt("avatarUrl") as? String)?.takeIf(String::isNotBlank),
                animatedAvatar = value.opt("animatedAvatarUrl") as? String,
                status = value.optString("status", "offline"),
                activity = (value.optJSONObject("activity")?.opt("name") as? String)?.takeIf(String::isNotBlank)?.take(128),
                presenceRevision = PresenceStatus.revision(value.opt("presenceRevision")) ?: 0,
                onlineOnMobile = value.opt("onlineOnMobile") == true && value.optString("status") in setOf("online", "busy", "do_not_disturb"),
            )
        }
    }
}
