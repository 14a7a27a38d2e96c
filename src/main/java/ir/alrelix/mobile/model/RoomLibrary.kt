/*
 * Keeps an immutable set of saved room ids and a most-recent-first list of visits, stored as JSON.
 * toggle and visited each return a changed copy, capped at 100 saved ids and 30 visits, and parse
 * applies the same caps and id checks when reading. select narrows rooms by the saved or recent
 * filter before RoomDirectory.select.
 */
package ir.alrelix.mobile.model

import org.json.JSONArray
import org.json.JSONObject

/** Saved room ids and recently visited rooms. */
data class RoomLibrary(
    val saved: Set<String> = emptySet(),
    val recent: List<RoomVisit> = emptyList(),
) {
    fun toggle(id: String): RoomLibrary {
        require(PostFields.validId(id))
        // Ids are kept in insertion order, so with 100 saved, adding a 101st drops the
        // earliest-added one.
        return copy(
            saved = if (id in saved) saved - id else (saved + id).toList().takeLast(100).toSet(),
        )
    }

    fun visited(id: String, at: Long): RoomLibrary {
        require(PostFields.validId(id) && at >= 0)
        // A revisited id moves to the front and its older entry is removed.
        return copy(recent = (listOf(RoomVisit(id, at)) + recent.filterNot { it.id == id }).take(30))
    }

    fun select(rooms: List<RoomSummary>, query: String, filter: String): List<RoomSummary> {
        // The recent filter follows visit order and skips visits whose room is absent from rooms.
        val visible = when (filter) {
            "saved" -> rooms.filter { it.id in saved }
            "recent" -> recent.mapNotNull { visit -> rooms.firstOrNull { it.id == visit.id } }
            else -> rooms
        }
        return RoomDirectory.select(visible, query, filter)
    }

    fun encode(): String = JSONObject()
        .put("saved", JSONArray(saved.toList()))
        .put(
            "recent",
            JSONArray(
                recent.map {
                    JSONObject().put("id", it.id).put("at", it.at)
                },
            ),
        )
        .toString()

    companion object {
        // Null text gives an empty object, and any exception yields an empty library.
        fun parse(text: String?): RoomLibrary = try {
            val root = JSONObject(text ?: "{}")
            val rawSaved = root.optJSONArray("saved")
            val rawRecent = root.optJSONArray("recent")
            RoomLibrary(
                saved = rawSaved?.let { arr ->
                    (0 until minOf(arr.length(), 100)).mapNotNull { (arr.opt(it) as? String)?.takeIf(PostFields::validId) }.toSet()
                }.orEmpty(),
                recent = rawRecent?.let { arr ->
                    (0 until minOf(arr.length(), 30)).mapNotNull {
                        val item = arr.optJSONObject(it) ?: return@mapNotNull null
                        val id = item.optString("id")
                        // A missing or invalid at defaults to -1 and is rejected below; distinctBy
                        // then keeps the first, most recent visit per id.
                        val at = item.optLong("at", -1L)
                        if (PostFields.validId(id) && at >= 0) RoomVisit(id, at) else null
                    }.distinctBy(RoomVisit::id)
                }.orEmpty(),
            )
        } catch (e: Throwable) {
            RoomLibrary()
        }
    }
}
