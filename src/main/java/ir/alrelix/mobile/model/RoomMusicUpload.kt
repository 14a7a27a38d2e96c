/*
 * Checks an audio upload's MIME type, then builds a sanitized display file name and the multipart
 * Content-Disposition value that carries it.
 */
package ir.alrelix.mobile.model

import java.net.URLEncoder

object RoomMusicUpload {
    val formats = setOf("audio/mpeg", "audio/mp4", "audio/wav", "audio/ogg", "audio/flac")

    fun validate(media: PreparedPostMedia) {
        require(media.mime in formats) { "Choose MP3, M4A, WAV, OGG or FLAC audio." }
    }

    /**
     * The extension comes from the prepared file, not the original name. A blank result falls back
     * to Room track.
     */
    fun name(media: PreparedPostMedia): String {
        validate(media)
        val base = MessageAttachment.fileName(media.name.substringBeforeLast('.'))
            .trim().trim('.').trimEnd(Char::isHighSurrogate)
        // The name is cut by code points, so a surrogate pair is never split at the 100 limit.
        val trimmed = base.substring(0, base.offsetByCodePoints(0, minOf(100, base.codePointCount(0, base.length))))
        return "${trimmed.ifBlank { "Room track" }}.${media.file.extension}"
    }

    fun disposition(media: PreparedPostMedia): String {
        // URLEncoder writes spaces as plus, so plus and star are re-escaped for the filename*
        // form. The plain filename keeps an ASCII fallback.
        val name = URLEncoder.encode(name(media), Charsets.UTF_8.name())
            .replace("+", "%20")
            .replace("*", "%2A")
        val fallback = "Room-track.${media.file.extension}"
        return "form-data; name=\"file\"; filename=\"$fallback\"; filename*=UTF-8''$name"
    }
}
