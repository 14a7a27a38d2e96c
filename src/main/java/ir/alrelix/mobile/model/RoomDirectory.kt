/*
 * Filters room summaries for a directory list and maps icon keys onto a fixed set of icon names.
 */
package ir.alrelix.mobile.model

object RoomDirectory {
    fun select(
        rooms: List<RoomSummary>,
        query: String,
        filter: String,
    ): List<RoomSummary> {
        val needle = query.trim()
        // "open" keeps rooms without a password, "private" keeps rooms with one, and any other
        // filter keeps both. A non-blank trimmed query must occur, ignoring case, in the name,
        // description or category.
        return rooms.filter {
            (
                filter != "open" ||
                    !it.password
            ) &&
                (
                    filter != "private" ||
                        it.password
                ) &&
                (
                    needle.isEmpty() ||
                        listOf(
                            it.name,
                            it.description,
                            it.category,
                        ).any {
                            value ->
                            value.contains(needle, true)
                        }
                )
        }
    }

    /**
     * Known keys pass through, "gamepad-2" folds into "gamepad", and anything else becomes
     * "message_circle".
     */
    fun icon(key: String): String =
        when (key) {
            "headphones",
            "hash",
            "globe",
            "music",
            "radio",
            "users",
            -> key
            "gamepad-2",
            "gamepad",
            -> "gamepad"
            else -> "message_circle"
        }
}
