/*
 * Picks a receipt: read once the peer's read time reaches the message, else delivered or sent.
 */
package ir.alrelix.mobile.model

fun DirectMessage.receipt(peerReadAt: Long): MessageReceipt = when {
    peerReadAt >= at -> MessageReceipt.READ
    deliveredAt > 0L -> MessageReceipt.DELIVERED
    else -> MessageReceipt.SENT
}
