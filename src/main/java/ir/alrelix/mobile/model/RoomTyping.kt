/*
 * Keeps the typing indicator list for one room: update accepts an event only when its room and
 * epoch match and the sender is another valid user, and names drops expired entries before listing
 * up to three distinct names.
 */
package ir.alrelix.mobile.model

import org.json.JSONObject

class RoomTyping {
    private data class Entry(val name: String, val expires: Long)
    private val entries = LinkedHashMap<String, Entry>()

    fun clear() = entries.clear()

    fun update(value: JSONObject, room: String, epoch: String?, owner: String, now: Long): Boolean {
        if (epoch == null || value.optString("roomId") != room || value.optString("conversationEpoch") != epoch) return false
        val id = value.optString("userId")
        if (!PostFields.validId(id) || id == owner) return false
        if (value.optBoolean("isTyping")) {
            val name = value.optString("username", "Member").take(64)
            entries[id] = Entry(name, now + 6000)
        } else {
            entries.remove(id)
        }
        // Remove oldest if > 200 entries
        while (entries.size > 200) {
            // The first key is the earliest-inserted id, and a repeated typing event for the same
            // id keeps its original position.
            entries.remove(entries.keys.first())
        }
        return true
    }

    fun remove(id: String) {
        entries.remove(id)
    }

    fun names(now: Long): List<String> {
        entries.entries.removeAll { it.value.expires <= now }
        return entries.values.map { it.name }.distinct().take(3)
    }
}
