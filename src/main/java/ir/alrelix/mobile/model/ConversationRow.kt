/*
 * Holds a public user with a last text and an unread count.
 */
package ir.alrelix.mobile.model

data class ConversationRow(
    val user: PublicUser,
    val last: String,
    val unread: Int
)
