/*
 * Immutable state for a room's activities panel: scope, current music and game, playlists, and
 * loading, busy and error flags.
 */
package ir.alrelix.mobile.data

import ir.alrelix.mobile.model.MusicPlaylist
import ir.alrelix.mobile.model.RoomActionScope
import ir.alrelix.mobile.model.RoomGame
import ir.alrelix.mobile.model.RoomMusic

/**
 * Every field has a default, so RoomActivitiesSnapshot() is an idle, empty state with no error.
 */
data class RoomActivitiesSnapshot(
    val boundary: RoomActionScope? = null,
    val music: RoomMusic? = null,
    val game: RoomGame? = null,
    val playlists: List<MusicPlaylist> = emptyList(),
    val loading: Boolean = false,
    val busy: Boolean = false,
    val error: String? = null
)
