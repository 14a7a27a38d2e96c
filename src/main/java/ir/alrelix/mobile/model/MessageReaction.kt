/*
 * Parses a message's reactions against a fixed emoji set. Each emoji may appear only once, and the
 * result is sorted by that set's order, not by input order.
 */
package ir.alrelix.mobile.model

import org.json.JSONArray

data class MessageReaction(val emoji: String, val count: Int, val mine: Boolean) {
    companion object {
        val choices = listOf("❤️", "👍", "😂", "🔥", "🎉", "😮", "😢", "👀")
        /**
         * Each display name lines up by index with the emoji in choices.
         */
        val names = listOf("Heart", "Like", "Laugh", "Fire", "Celebrate", "Surprised", "Sad", "Watching")

        fun parse(rows: JSONArray): List<MessageReaction> {
            require(rows.length() <= choices.size)
            val seen = linkedSetOf<String>()
            return (0 until rows.length()).map { index ->
                val row = rows.getJSONObject(index)
                val emoji = row.getString("emoji"); val count = row.get("count"); val mine = row.get("mine")
                require(emoji in choices && seen.add(emoji) && count is Number && mine is Boolean)
                // The count must be a whole number from 1 to 20, so 3.5 fails because 3.0 != 3.5.
                val value = count.toLong(); require(value in 1..20 && count.toDouble() == value.toDouble())
                MessageReaction(emoji, value.toInt(), mine)
            }.sortedBy { choices.indexOf(it.emoji) }
        }
    }
}
