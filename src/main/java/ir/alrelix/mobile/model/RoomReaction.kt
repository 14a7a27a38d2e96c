/*
 * Reads a room's reaction counts, keeping only entries whose emoji is one of the fixed choices.
 */
package ir.alrelix.mobile.model

import org.json.JSONObject

data class RoomReaction(val emoji: String, val count: Int, val mine: Boolean) {
    companion object {
        val choices = listOf("❤️", "👍", "😂", "🔥", "🎉", "😮", "😢", "👀")

        fun parse(value: JSONObject): List<RoomReaction> {
            val values = value.optJSONArray("reactions") ?: return emptyList()
            // Only the first eight array slots are read, so later valid entries are dropped. Zero
            // or negative counts are skipped, counts are capped at 10,000, and a duplicate emoji
            // keeps its first entry.
            return (0 until minOf(values.length(), choices.size)).mapNotNull { index ->
                val item = values.optJSONObject(index) ?: return@mapNotNull null
                val emoji = item.optString("emoji")
                val count = item.optInt("count")
                if (emoji !in choices || count <= 0) return@mapNotNull null
                RoomReaction(emoji, count.coerceAtMost(10_000), item.optBoolean("mine"))
            }.distinctBy { it.emoji }
        }
    }
}
