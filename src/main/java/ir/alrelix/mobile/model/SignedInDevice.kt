/*
 * Parses a JSON device record into a SignedInDevice and rejects ids that are not 1 to 128 letters,
 * digits, underscores or hyphens.
 */
package ir.alrelix.mobile.model

import org.json.JSONObject

data class SignedInDevice(
    val id: String,
    val label: String,
    val detail: String,
    val current: Boolean,
    val lastSeen: Long,
    val createdAt: Long
) {
    companion object {
        fun parse(value: JSONObject): SignedInDevice {
            val id = value.getString("id")
            require(id.matches(Regex("[A-Za-z0-9_-]{1,128}")))
            val client = value.optJSONObject("client")
            val isNativeClient = value.optString("userAgent").startsWith("ZandAndroidNative/")
            // The label is chosen in this order: the native user agent name, then the client
            // label, then the client platform, then a fixed default, skipping any blank strings.
            val label = if (isNativeClient) "Zand for Android"
            else client?.optString("label")?.takeIf { it.isNotBlank() }
                ?: client?.optString("platform")?.takeIf { it.isNotBlank() } ?: "Zand device"
            // Missing flags and times become false and 0 through the opt getters, and the label
            // and detail are cut to 80 and 100 characters.
            return SignedInDevice(
                id,
                label.take(80),
                (client?.optString("browser").orEmpty()).take(100),
                value.optBoolean("current"),
                value.optLong("lastSeen"),
                value.optLong("createdAt")
            )
        }
    }
}
