/*
 * Immutable snapshot of one call notice to show, with its time left.
 */
package ir.alrelix.mobile.notifications

data class IncomingNotice(
    val ticket: CallNoticeTicket,
    val name: String,
    val video: Boolean,
    val remainingMs: Long,
)
