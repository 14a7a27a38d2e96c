/*
 * Describes one attachment whose bytes are read through open; toString shows only the size.
 */
package ir.alrelix.mobile.model

import java.io.InputStream

data class PostDraftFile(
    val name: String,
    val mime: String,
    val size: Long,
    val sha256: String? = null,
    val open: () -> InputStream,
) {
    override fun toString() = "PostDraftFile(size=$size, contents=redacted)"
}
