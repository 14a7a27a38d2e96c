/*
 * Immutable description of one video tile: its publisher, whether it is a screen share or local,
 * paused state and optional track.
 */
package ir.alrelix.mobile

import io.livekit.android.room.track.VideoTrack

data class LiveVideoEntry(
    val id: String,
    val publication: String,
    val name: String,
    val screen: Boolean,
    val local: Boolean,
    val identity: String?,
    val paused: Boolean,
    val track: VideoTrack?,
    val streamAudio: Boolean = false,
)
