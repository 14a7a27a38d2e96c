/*
 * Describes picked media; a size of -1 means unknown, and toString hides the name and MIME.
 */
package ir.alrelix.mobile.model

data class PostMediaInfo(val name: String = "media", val mime: String = "application/octet-stream", val size: Long = -1L) {
    override fun toString() = "PostMediaInfo(size=$size, privateMetadata=redacted)"
}
