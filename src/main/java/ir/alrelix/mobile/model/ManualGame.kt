/*
 * Builds a manually entered game whose playing payload carries an appId derived from the name, so
 * the same name always gives the same id.
 */
package ir.alrelix.mobile.model

import org.json.JSONException
import org.json.JSONObject
import java.util.Locale
import java.util.UUID

data class ManualGame(val name: String, val appId: String) {
    @Throws(JSONException::class)
    fun payload(): JSONObject = JSONObject().put("type", "playing").put("name", name).put("appId", appId)
    companion object {
        const val DURATION_MS = 30 * 60_000L

        /** Creates a stable, clearly namespaced identifier. */
        fun create(input: String): ManualGame {
            // Trims the name and collapses whitespace runs, so "  Two   Words " becomes "Two
            // Words" before the length check.
            val name = input.trim().replace(Regex("\\s+"), " ")
            val length = name.codePointCount(0, name.length)
            // Length is counted in code points, and any control character or bidirectional mark
            // rejects the name.
            require(length in 2..64 && name.none { it.isISOControl() || it.code in 0x202A..0x202E || it.code in 0x2066..0x2069 || it == '\u200E' || it == '\u200F' }) { "Use a game name between 2 and 64 characters." }
            // Lowercasing with Locale.ROOT makes "Chess" and "chess" give the same name-based
            // UUID.
            val key = "manual:${UUID.nameUUIDFromBytes("zand-android-game:${name.lowercase(Locale.ROOT)}".toByteArray())}"
            return ManualGame(name, key)
        }
    }
}
