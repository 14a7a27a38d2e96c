/*
 * Holds a copied media file with its checked UUID-style id, size and SHA-256, and builds a draft
 * part from it.
 */
package ir.alrelix.mobile.model

import java.io.File

data class PreparedPostMedia(
    val id: String,
    val file: File,
    val preview: File?,
    val name: String,
    val mime: String,
    val size: Long,
    val sha256: String,
    val durationMs: Long = 0L,
) {
    init {
        require(Regex("[a-f0-9]{8}-(?:[a-f0-9]{4}-){3}[a-f0-9]{12}").matches(id) && size in 1..175_112_192L && Regex("[a-f0-9]{64}").matches(sha256))
    }
    val type get() = mime.substringBefore('/')
    /**
     * A type of "image" gives a name like Photo- followed by the first 16 hex digits of the id,
     * keeping the file's extension; each stream request opens the file again.
     */
    fun part(): PostDraftFile {
        val kind = when (type) { "image" -> "Photo"; "video" -> "Video"; "audio" -> "Audio"; else -> "Media" }
        val stem = "$kind-${id.replace("-", "").take(16)}"
        return PostDraftFile("$stem.${file.extension}", mime, size, sha256) { file.inputStream() }
    }
    override fun toString() = "PreparedPostMedia(size=$size, privateContents=redacted)"
}
