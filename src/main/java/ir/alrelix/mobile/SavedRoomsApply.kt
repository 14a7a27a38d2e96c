/*
 * Applies a set of saved room ids to the room repository for one session record.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.RoomRepository
import ir.alrelix.mobile.data.SessionRecord

internal class SavedRoomsApply(
    private val rooms: RoomRepository,
) : (SessionRecord, Set<String>) -> Unit {
    override fun invoke(record: SessionRecord, ids: Set<String>) {
        rooms.applySavedRooms(record, ids)
    }
}
