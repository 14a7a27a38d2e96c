package ir.alrelix.mobile.data

/** Immutable post publishing state. */
data class PublishingSnapshot(
    val busy: Boolean = false,
    val bytes: Long = 0,
    val error: String? = null,
    val postId: String? = null,
)
