/*
 * Parses one presence update from JSON into an immutable view that PresenceBook stores and merges.
 * Any failed check makes parse return null rather than throw.
 */
package ir.alrelix.mobile.model

import org.json.JSONObject

data class PresenceView(
    val id: String,
    val status: String,
    val revision: Long,
    val preference: String? = null,
    val activity: String? = null,
    val activityKnown: Boolean = false,
    val onlineOnMobile: Boolean? = null,
) {
    /**
     * Keeps preference, activity and mobile state out of logs.
     */
    override fun toString() = "PresenceView(id=$id, status=$status, revision=$revision, details=redacted)"

    companion object {
        fun parse(value: JSONObject, owner: String): PresenceView? = runCatching {
            val id = value.getString("userId")
            require(PostFields.validId(id))
            val status = value.getString("status")
            require(status in PresenceStatus.publicValues)
            val revision = PresenceStatus.revision(
                if (value.has("revision")) value.opt("revision") else value.opt("presenceRevision"),
            ) ?: error("Invalid presence revision")
            // Preference is only kept for the owner's own row and only for a valid choice;
            // otherwise it is null.
            val ownPreference = (value.opt("presencePreference") as? String)
                ?.takeIf { id == owner && it in PresenceStatus.choices }
            val activityValue = value.opt("activity")
            // An activity key holding anything except null or an object fails the whole parse.
            if (value.has("activity")) require(activityValue == JSONObject.NULL || activityValue is JSONObject)
            val activity = (activityValue as? JSONObject)?.opt("name")?.let { it as? String }
                ?.takeIf { it.isNotBlank() }?.take(128)
            PresenceView(
                id = id,
                status = status,
                revision = revision,
                preference = ownPreference,
                activity = activity,
                activityKnown = value.has("activity"),
                onlineOnMobile = when {
                    // Absent means unknown; otherwise only a literal true counts, and offline
                    // always gives false.
                    !value.has("onlineOnMobile") -> null
                    status == "offline" -> false
                    else -> value.opt("onlineOnMobile") == true
                },
            )
        }.getOrNull()
    }
}
