/*
 * Holds one feed post with its author, visibility, timestamp and reply count.
 */
package ir.alrelix.mobile.model

data class FeedPost(
    val id: String,
    val author: PublicUser,
    val text: String,
    val visibility: String,
    val at: Long,
    val replies: Int
)
