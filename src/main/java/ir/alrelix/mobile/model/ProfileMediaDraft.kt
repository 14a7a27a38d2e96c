package ir.alrelix.mobile.model

import java.io.File

/**
 * A picked profile image copied into private storage. [preview] is a JPEG of at most 768 px per
 * side; [animated] marks a GIF, which an avatar uploads together with a still poster.
 */
data class ProfileMediaDraft(
    val id: String,
    val kind: ProfileMediaKind,
    val source: File,
    val preview: File,
    val mime: String,
    val animated: Boolean,
) {
    /**
     * Keeps the private file paths out of logs and string output.
     */
    override fun toString() = "ProfileMediaDraft(kind=$kind, privateContents=redacted)"
}
