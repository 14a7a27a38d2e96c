/*
 * Pairs a saved flag with its revision, and equality compares both fields.
 */
package ir.alrelix.mobile.model

data class SavedRoomEntry(val saved: Boolean, val revision: Long)
