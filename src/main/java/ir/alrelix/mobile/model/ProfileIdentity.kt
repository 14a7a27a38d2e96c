package ir.alrelix.mobile.model

import org.json.JSONObject

/**
 * The public identity part of a profile: names, images and banner framing. Only the keys the
 * source carried are held, so merging never clears a field the update did not mention.
 */
class ProfileIdentity(
    val id: String,
    val fields: Map<String, String>,
    val framingFields: Map<String, Double>,
) {
    /** Returns a new object: target plus this identity. The target itself is not changed. */
    fun merge(target: JSONObject): JSONObject {
        val next = JSONObject(target.toString()).put("userId", id)
        fields.forEach { (key, value) ->
            // A blank image URL means the image was removed, and reads as null.
            next.put(key, if (key in URLS && value.isBlank()) JSONObject.NULL else value)
        }
        framingFields.forEach { (key, value) -> next.put(key, value) }
        return next
    }

    /** Returns person unchanged unless it is this user. */
    fun update(person: Person): Person {
        if (person.id != id) return person
        val username = fields["username"]?.takeIf { it.isNotBlank() }?.take(64) ?: person.username
        val nickname = fields["nickname"]
        return person.copy(
            username = username,
            name = if (nickname != null) nickname.takeIf { it.isNotBlank() }?.take(64) ?: username else person.name,
            avatar = if ("avatarUrl" in fields) fields.getValue("avatarUrl").takeIf(String::isNotBlank) else person.avatar,
            animatedAvatar = if ("animatedAvatarUrl" in fields) fields.getValue("animatedAvatarUrl").takeIf(String::isNotBlank) else person.animatedAvatar,
        )
    }

    companion object {
        private val NAMES = listOf("username", "nickname")
        private val URLS = listOf("avatarUrl", "animatedAvatarUrl", "bannerUrl")
        private val FRAMING = mapOf(
            "bannerPositionX" to 0.0..100.0,
            "bannerPositionY" to 0.0..100.0,
            "bannerZoom" to 1.0..3.0,
        )

        /** Null unless userId is a valid id. A key with a value of another type is skipped. */
        fun parse(value: JSONObject): ProfileIdentity? {
            val id = value.opt("userId") as? String ?: return null
            if (!PostFields.validId(id)) return null
            val fields = linkedMapOf<String, String>()
            for (key in NAMES + URLS) {
                if (!value.has(key)) continue
                when (val raw = value.opt(key)) {
                    JSONObject.NULL -> if (key != "username") fields[key] = ""
                    is String -> if (key != "username" || raw.isNotBlank()) fields[key] = raw.take(if (key in URLS) 2048 else 64)
                }
            }
            val framing = linkedMapOf<String, Double>()
            FRAMING.forEach { (key, range) ->
                val number = (value.opt(key) as? Number)?.toDouble()
                if (number != null && number.isFinite() && number in range) framing[key] = number
            }
            return ProfileIdentity(id, fields, framing)
        }
    }
}
