package ir.alrelix.mobile.model

import org.json.JSONObject

/**
 * A user's public identity as a profile or a `profile:update` push carries it. Only the keys the
 * value holds are kept, so a partial update leaves the others alone; a blank text clears its field.
 */
class ProfileIdentity(
    val id: String,
    val fields: Map<String, String>,
    val framingFields: Map<String, Double>,
) {
    /**
     * A new object: target with this identity written over it. The target itself is not changed.
     */
    fun merge(target: JSONObject): JSONObject {
        val merged = JSONObject(target.toString()).put("userId", id)
        fields.forEach { (key, value) -> merged.put(key, value) }
        framingFields.forEach { (key, value) -> merged.put(key, value) }
        return merged
    }

    /**
     * The person with this identity's names and avatars, or the person unchanged when it is
     * someone else.
     */
    fun update(person: Person): Person {
        if (person.id != id) return person
        val username = fields["username"]?.takeIf { it.isNotBlank() }?.take(64) ?: person.username
        // Without a nickname the display name is the username, as Person.parse makes it.
        val name = when (val nickname = fields["nickname"]) {
            null -> if (person.name == person.username) username else person.name
            else -> nickname.takeIf { it.isNotBlank() }?.take(64) ?: username
        }
        return person.copy(
            name = name,
            username = username,
            avatar = if ("avatarUrl" in fields) fields.getValue("avatarUrl").ifBlank { null } else person.avatar,
            animatedAvatar = if ("animatedAvatarUrl" in fields) fields.getValue("animatedAvatarUrl").ifBlank { null } else person.animatedAvatar,
        )
    }

    companion object {
        private val textKeys = listOf("username", "nickname", "avatarUrl", "animatedAvatarUrl", "bannerUrl")
        private val framingKeys = listOf("bannerPositionX", "bannerPositionY", "bannerZoom")

        /** Null when the user id is missing or invalid. A JSON null text counts as cleared. */
        fun parse(value: JSONObject): ProfileIdentity? {
            val id = value.opt("userId") as? String ?: return null
            if (!PostFields.validId(id)) return null
            val fields = textKeys.filter { value.has(it) }.associateWith { key -> (value.opt(key) as? String).orEmpty() }
            val framing = framingKeys.mapNotNull { key -> (value.opt(key) as? Number)?.toDouble()?.takeIf { it.isFinite() }?.let { key to it } }.toMap()
            return ProfileIdentity(id, fields, framing)
        }
    }
}
