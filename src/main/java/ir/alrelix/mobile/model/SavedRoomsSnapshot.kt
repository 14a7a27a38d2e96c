/*
 * Validates a JSON payload of saved-room entries for one owner into an immutable snapshot, and any
 * failed check throws instead of returning partial data; ids then exposes only entries whose saved
 * flag is true.
 */
package ir.alrelix.mobile.model

import org.json.JSONObject

data class SavedRoomsSnapshot(
    val owner: String,
    val revision: Long,
    val entries: Map<String, SavedRoomEntry>
) {
    val ids: Set<String> get() = entries.filterValues(SavedRoomEntry::saved).keys
    companion object {
        fun parse(value: JSONObject, owner: String): SavedRoomsSnapshot {
            require(value.opt("userId") == owner)
            val revision = requireNotNull(syncRevision(value.opt("revision")))
            val raw = value.getJSONArray("entries")
            require(raw.length() <= 4096)
            val map = LinkedHashMap<String, SavedRoomEntry>()
            repeat(raw.length()) { index ->
                val item = raw.getJSONObject(index)
                val id = item.getString("roomId")
                require(id.matches(Regex("[A-Za-z0-9_-]{1,128}")) && id !in map)
                val entryRevision = requireNotNull(syncRevision(item.opt("revision")))
                // Each entry's revision must be positive and no greater than the snapshot's, so a
                // snapshot at revision 5 allows 1 to 5.
                require(entryRevision > 0 && entryRevision <= revision)
                map[id] = SavedRoomEntry(item.opt("saved") as? Boolean ?: error("Invalid saved room"), entryRevision)
            }
            // Up to 4096 entries are accepted, but at most 100 of them may be saved.
            require(map.values.count(SavedRoomEntry::saved) <= 100)
            return SavedRoomsSnapshot(owner, revision, map.toMap())
        }
    }
}
