package ir.alrelix.mobile.model

/**
 * [field] is both the multipart part name and the /api/profile/ path segment; [title] is the word
 * the screens show.
 */
enum class ProfileMediaKind(val field: String, val title: String) {
    AVATAR("avatar", "Photo"),
    BANNER("banner", "Banner"),
}
