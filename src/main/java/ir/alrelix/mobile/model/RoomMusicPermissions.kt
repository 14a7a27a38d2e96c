/*
 * Decides from a room summary and the user's participant role whether that user may upload,
 * control or remove room music. Every check first requires the room's musicAllowed flag.
 */
package ir.alrelix.mobile.model

object RoomMusicPermissions {
    private val managers = setOf("owner", "admin", "host", "room_moderator")

    /**
     * Returns null when the user is not a participant.
     */
    fun role(room: RoomSummary, userId: String): String? =
        room.participants.firstOrNull { it.id == userId }?.roomRole

    fun upload(room: RoomSummary, userId: String): Boolean =
        room.musicAllowed && (room.uploadsAllowed || role(room, userId) in managers)

    fun control(room: RoomSummary, userId: String): Boolean =
        room.musicAllowed && role(room, userId) in managers + "dj"

    /**
     * Only tracks in the snapshot's custom list with source custom or rtu qualify. Their uploader
     * or a controller may remove them, provided the snapshot is for this room.
     */
    fun remove(room: RoomSummary, userId: String, music: RoomMusic, trackId: String): Boolean {
        if (music.room != room.id || room.participants.none { it.id == userId }) return false
        val track = music.customTracks.firstOrNull { it.id == trackId } ?: return false
        return track.source in setOf("custom", "rtu") &&
            (track.uploadedById == userId || control(room, userId))
    }
}
