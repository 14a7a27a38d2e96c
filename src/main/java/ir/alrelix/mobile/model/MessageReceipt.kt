/*
 * Three receipt states for a message: sent, delivered and read.
 */
package ir.alrelix.mobile.model

enum class MessageReceipt { SENT, DELIVERED, READ }
