/*
 * Holds a post being composed with its attachments. validate throws IllegalArgumentException at
 * the first limit the draft breaks, and toString shows only the client key.
 */
package ir.alrelix.mobile.model

import java.util.UUID

data class PostDraft(
    val text: String,
    val visibility: String = "friends",
    val spoiler: Boolean = false,
    val topic: String? = null,
    val alt: String = "",
    val files: List<PostDraftFile> = emptyList(),
    val clientKey: String = UUID.randomUUID().toString(),
) {
    fun validate() {
        // The default client key is a 36-character UUID of hex digits and hyphens, so it always
        // passes this check.
        require(visibility in setOf("public", "friends") && clientKey.length in 1..80 && clientKey.all { it.isLetterOrDigit() || it in "-_" })
        require(text.isNotBlank() || files.isNotEmpty())
        // Counts code points, so an emoji stored as two UTF-16 chars counts as one.
        require(text.codePointCount(0, text.length) <= 1_000)
        require(alt.codePointCount(0, alt.length) <= 300)
        require(files.size <= 4)
        // A size of -1 means unknown; empty files are rejected.
        require(files.all { it.size in -1..175_112_192 && it.size != 0L && it.mime.length in 1..128 && it.sha256?.matches(Regex("[a-f0-9]{64}")) != false })
        // Files of unknown size (-1) are left out of this total.
        require(files.filter { it.size > 0 }.sumOf { it.size } <= 175_112_192)
    }
    override fun toString() = "PostDraft(clientKey=$clientKey, privateContents=redacted)"
}
