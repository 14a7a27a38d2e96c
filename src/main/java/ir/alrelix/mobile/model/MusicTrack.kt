/*
 * Parses one track from JSON. A bad id or url throws, but the optional fields are clamped, trimmed
 * or nulled instead.
 */
package ir.alrelix.mobile.model

import org.json.JSONObject

data class MusicTrack(
    val id: String,
    val name: String,
    val url: String,
    val durationMs: Long,
    val uploadedById: String? = null,
    val uploadedBy: String? = null,
    val source: String = "custom",
    val size: Long = 0,
) {
    companion object {
        fun parse(value: JSONObject): MusicTrack {
            val id = value.getString("id")
            val url = value.getString("url")
            require(PostFields.validId(id) && url.length in 1..4096)
            // A non-blank title wins; otherwise originalName is used, then "Track" if that key is
            // absent.
            val name = (value.opt("title") as? String)?.takeIf { it.isNotBlank() } ?: value.optString("originalName", "Track")
            return MusicTrack(
                id = id,
                name = name.take(200),
                url = url,
                durationMs = value.optLong("durationMs").coerceIn(0, 24 * 60 * 60 * 1000L),
                uploadedById = (value.opt("uploadedById") as? String)?.takeIf(PostFields::validId),
                uploadedBy = (value.opt("uploadedBy") as? String)?.take(100),
                source = value.optString("source", "custom"),
                size = value.optLong("size").coerceAtLeast(0),
            )
        }
    }
}
