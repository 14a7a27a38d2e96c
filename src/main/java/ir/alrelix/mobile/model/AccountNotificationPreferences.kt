/*
 * Parses per-account notification switches from JSON and answers whether a category may notify.
 * parse checks the owner, the revision and every listed switch, and throws on any mismatch.
 * enabled then needs the switch to be true and any mute to have ended, so a key missing from
 * switches reads as off.
 */
package ir.alrelix.mobile.model

import org.json.JSONObject

data class AccountNotificationPreferences(
    val owner: String,
    val revision: Long,
    val switches: Map<String, Boolean>,
    val mutedUntil: Long?,
) {
    fun enabled(key: String, now: Long = System.currentTimeMillis()) =
        switches[key] == true && (mutedUntil == null || mutedUntil <= now)

    /**
     * Ignores mutedUntil, unlike enabled.
     */
    val sound: Boolean get() = switches["soundEnabled"] == true

    companion object {
        val keys = listOf("soundEnabled", "messagesEnabled", "callsEnabled", "socialEnabled", "supportEnabled", "accountEnabled")
        // Only strict JSON booleans enable a switch: fail closed on malformed preferences.
        fun parse(value: JSONObject, owner: String): AccountNotificationPreferences {
            require(value.opt("userId") == owner)
            val revision = requireNotNull(syncRevision(value.opt("revision")))
            val preferences = value.getJSONObject("preferences")
            val switches = keys.associateWith { (preferences.opt(it) as? Boolean) ?: error("Invalid notification switch") }
            require(preferences.has("mutedUntil"))
            // The key must be present: JSON null means unmuted, and any other value must pass
            // syncRevision.
            val mutedUntil = if (preferences.isNull("mutedUntil")) null else requireNotNull(syncRevision(preferences.opt("mutedUntil")))
            return AccountNotificationPreferences(owner, revision, switches, mutedUntil)
        }
    }
}
