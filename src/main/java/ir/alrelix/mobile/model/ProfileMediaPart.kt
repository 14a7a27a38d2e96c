package ir.alrelix.mobile.model

import java.io.File

/** One multipart part of a profile image upload; [field] is "avatar", "avatarPoster" or "banner". */
data class ProfileMediaPart(
    val field: String,
    val file: File,
    val mime: String,
    val extension: String,
) {
    /**
     * Keeps the private file path out of logs and string output.
     */
    override fun toString() = "ProfileMediaPart(field=$field, contents=redacted)"
}
