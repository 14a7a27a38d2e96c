/*
 * Identifies a media format from a file's leading bytes and returns an extension and MIME type, or
 * null when nothing matches. Byte signatures decide the format; the name's extension and the
 * declared MIME only settle the M4A and Matroska cases. The first matching branch wins.
 */
package ir.alrelix.mobile.model

data class PostMediaFormat(val extension: String, val mime: String) {
    companion object {
        fun detect(bytes: ByteArray, info: PostMediaInfo): PostMediaFormat? {
            val extension = info.name.substringAfterLast('.', "").lowercase()
            // Matches the characters of value against the bytes starting at offset
            fun detectAt(offset: Int, value: String) = bytes.size >= offset + value.length &&
                value.indices.all { bytes[offset + it].toInt() and 0xff == value[it].code }
            return when {
                bytes.size >= 3 && bytes[0] == 0xff.toByte() && bytes[1] == 0xd8.toByte() && bytes[2] == 0xff.toByte() -> PostMediaFormat("jpg", "image/jpeg")
                bytes.size >= 8 && bytes.copyOfRange(0, 8).contentEquals(byteArrayOf(0x89.toByte(), 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a)) -> PostMediaFormat("png", "image/png")
                detectAt(0, "GIF87a") || detectAt(0, "GIF89a") -> PostMediaFormat("gif", "image/gif")
                detectAt(0, "RIFF") && detectAt(8, "WEBP") -> PostMediaFormat("webp", "image/webp")
                detectAt(0, "RIFF") && detectAt(8, "WAVE") -> PostMediaFormat("wav", "audio/wav")
                detectAt(0, "fLaC") -> PostMediaFormat("flac", "audio/flac")
                detectAt(0, "OggS") -> PostMediaFormat("ogg", "audio/ogg")
                // MP3 is accepted for an ID3 tag, or for a 0xff byte followed by a byte whose top
                // three bits are set and whose bits 1–2 are not both zero.
                detectAt(0, "ID3") || bytes.size >= 2 && bytes[0] == 0xff.toByte() && bytes[1].toInt() and 0xe0 == 0xe0 && bytes[1].toInt() and 6 != 0 -> PostMediaFormat("mp3", "audio/mpeg")
                // For ftyp containers the brand at offset 8 decides: the listed image brands give
                // null, audio brands or an m4a name with an audio MIME give m4a, and any other
                // brand falls back to mp4.
                detectAt(4, "ftyp") && bytes.size >= 12 -> when {
                    detectAt(8, "avif") || detectAt(8, "avis") || detectAt(8, "heic") || detectAt(8, "heix") || detectAt(8, "mif1") -> null
                    detectAt(8, "M4A ") || detectAt(8, "M4B ") || (extension == "m4a" && info.mime.startsWith("audio/")) -> PostMediaFormat("m4a", "audio/mp4")
                    detectAt(8, "qt  ") -> PostMediaFormat("mov", "video/quicktime")
                    else -> PostMediaFormat("mp4", "video/mp4")
                }
                // This header is accepted only when the name ends in webm or mkv, and that
                // extension is kept.
                bytes.size >= 4 && bytes.copyOfRange(0, 4).contentEquals(byteArrayOf(0x1a, 0x45, 0xdf.toByte(), 0xa3.toByte())) && extension in setOf("webm", "mkv") -> PostMediaFormat(extension, if (extension == "webm") "video/webm" else "video/x-matroska")
                else -> null
            }
        }
    }
}
