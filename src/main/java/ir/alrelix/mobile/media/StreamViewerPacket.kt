/*
 * Decodes a JSON payload of at most 16 KiB into a request flag and a set of watched stream
 * identities. Any malformed input gives null instead of throwing.
 */
package ir.alrelix.mobile.media

import org.json.JSONObject
import kotlin.text.Charsets

data class StreamViewerPacket(
    val request: Boolean,
    val watching: Set<String>,
) {
    companion object {
        const val TOPIC: String = "zand.stream-viewers.v1"

        fun parse(data: ByteArray): StreamViewerPacket? {
            if (data.isEmpty() || data.size > 16 * 1024) return null
            return runCatching {
                val value = JSONObject(data.toString(Charsets.UTF_8))
                val array = value.optJSONArray("watching") ?: return null
                // More than 100 entries rejects the whole packet, while non-string or invalid
                // entries are only dropped.
                if (array.length() > 100) return null
                // The request flag is set only when the JSON value is boolean true; the string
                // "true" gives false.
                StreamViewerPacket(
                    request = value.opt("request") == true,
                    watching = (0 until array.length()).mapNotNull { index ->
                        (array.opt(index) as? String)?.takeIf { it.isStreamIdentity() }
                    }.toSet(),
                )
            }.getOrNull()
        }
    }
}
