/*
 * Holds an id with an at value, and the data class gives value equality.
 */
package ir.alrelix.mobile.model

data class RoomVisit(val id: String, val at: Long)
