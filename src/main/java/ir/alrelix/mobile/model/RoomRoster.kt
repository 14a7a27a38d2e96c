package ir.alrelix.mobile.model

import org.json.JSONObject

/**
 * Applies a `room:user_joined` / `room:user_left` push, which names the member by userId, to a
 * room summary.
 */
object RoomRoster {
    fun update(summary: RoomSummary, value: JSONObject, joining: Boolean): RoomSummary {
        val id = value.optString("userId")
        if (!PostFields.validId(id)) return summary
        val others = summary.participants.filter { it.id != id }
        // A joining member replaces any earlier entry of the same user; the list stays capped at
        // 200 as RoomSummary.parse caps it.
        val participants = if (joining) (others + Person.parse(value)).take(200) else others
        val listed = others.size != summary.participants.size
        val delta = when {
            joining -> if (listed) 0 else 1
            listed || summary.count > summary.participants.size -> -1
            else -> 0
        }
        return summary.copy(
            participants = participants,
            count = (summary.count + delta).coerceAtLeast(0),
        )
    }
}
