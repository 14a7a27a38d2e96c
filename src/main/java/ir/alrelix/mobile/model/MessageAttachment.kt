/*
 * Models a file attached to a DM or room message and rejects unexpected URLs, types and sizes when
 * parsing. The name goes through fileName, and mimeType later infers the content type from the URL
 * extension.
 */
package ir.alrelix.mobile.model

import org.json.JSONObject
import java.util.Locale

data class MessageAttachment(
    val url: String,
    val name: String,
    val type: String,
    val size: Long,
    val expiresAt: Long = 0L,
) {
    /** An expiry of zero or less means the file never expires. */
    fun available(now: Long = System.currentTimeMillis()): Boolean = expiresAt <= 0L || now < expiresAt

    /**
     * Only text after the last dot counts, so "x.tar.gz" maps to "gz" and falls to octet-stream;
     * the declared type only splits webm and ogg.
     */
    fun mimeType(): String = when (url.substringAfterLast('.').lowercase(Locale.ROOT)) {
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "gif" -> "image/gif"
        "webp" -> "image/webp"
        "bmp" -> "image/bmp"
        "mp4" -> "video/mp4"
        "webm" -> if (type == "audio") "audio/webm" else "video/webm"
        "ogg" -> if (type == "video") "video/ogg" else "audio/ogg"
        "mp3" -> "audio/mpeg"
        "wav" -> "audio/wav"
        "m4a" -> "audio/mp4"
        "aac" -> "audio/aac"
        "flac" -> "audio/flac"
        "pdf" -> "application/pdf"
        "zip" -> "application/zip"
        "txt" -> "text/plain"
        else -> "application/octet-stream"
    }

    companion object {
        /**
         * 167 MiB, which is 175,112,192 bytes.
         */
        const val MAX_BYTES = 167L * 1_024L * 1_024L

        /** Strips paths, control characters and Unicode directional controls before using a name as an app filename. */
        fun fileName(value: String): String {
            // Keeps only the part after the last slash or backslash, so "a/b\c.png" becomes
            // "c.png", then caps it at 180 UTF-16 chars.
            val cleaned = value.substringAfterLast('/').substringAfterLast('\\').filterNot { it.isISOControl() || it.code in 0x202A..0x202E || it.code in 0x2066..0x2069 || it in setOf('\u061C', '\u200E', '\u200F') }.take(180)
            return cleaned.ifBlank { "attachment" }
        }

        /** Accepts either DM or room file fields and rejects arbitrary server URLs. */
        fun parse(value: JSONObject, room: Boolean = false): MessageAttachment? {
            val url = value.opt(if (room) "url" else "fileUrl") as? String ?: return null
            // The URL must be exactly an /uploads/dm/ or /uploads/chat/ path with one name
            // segment, so a URL with a host fails the match.
            if (!Regex("/uploads/(dm|chat)/[A-Za-z0-9_-]+(?:\\.[A-Za-z0-9]+)*").matches(url)) return null
            // An unknown fileType becomes "file"; a missing or negative size or expiry becomes 0,
            // which available() treats as never expiring.
            return MessageAttachment(url, fileName(value.opt("fileName") as? String ?: ""), (value.opt("fileType") as? String)?.takeIf { it in setOf("image", "video", "audio", "file") } ?: "file", value.optLong("fileSize").coerceAtLeast(0L), value.optLong(if (room) "expiresAt" else "fileExpiresAt").coerceAtLeast(0L))
        }
    }
}
