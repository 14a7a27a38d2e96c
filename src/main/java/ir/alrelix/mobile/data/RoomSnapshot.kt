/*
 * Holds one immutable view of room state: the room list, the current room, chat messages,
 * connection, joining and sending flags, errors, the library, permissions, the epoch and the names
 * now typing.
 */
package ir.alrelix.mobile.data

import ir.alrelix.mobile.model.ChatMessage
import ir.alrelix.mobile.model.RoomLibrary
import ir.alrelix.mobile.model.RoomPermissions
import ir.alrelix.mobile.model.RoomSummary

/**
 * The defaults describe an empty, disconnected state. savedSyncReady is the only Boolean that
 * starts true, so a copy keeps it true unless it is set false.
 */
data class RoomSnapshot(
    val rooms: List<RoomSummary> = emptyList(),
    val current: RoomSummary? = null,
    val messages: List<ChatMessage> = emptyList(),
    val connected: Boolean = false,
    val joining: Boolean = false,
    val error: String? = null,
    val library: RoomLibrary = RoomLibrary(),
    val privateError: String? = null,
    val permissions: RoomPermissions = RoomPermissions(),
    val epoch: String? = null,
    val typing: List<String> = emptyList(),
    val sending: Boolean = false,
    val reactionsAvailable: Boolean = false,
    val savedSyncReady: Boolean = true,
    val savedSyncBusy: Boolean = false,
    val notificationsOnly: Boolean = false
)
