package ir.alrelix.mobile.model

/** A room invitation: the room id and its display name. */
data class RoomInvitation(
    val roomId: String,
    val name: String,
) {
    companion object {
        /**
         * Group 1 is the name (1 to 200 characters, no line breaks) and group 2 the room id.
         */
        private val pattern = Regex(
            """^Join me in ([^\r\n]{1,200})\nhttps://rooms\.example/room/([A-Za-z0-9_-]{1,128})$""",
        )

        /** Parses a complete invitation message, or returns null if the text does not match exactly. */
        fun parse(text: String): RoomInvitation? =
            pattern.matchEntire(text)?.groupValues?.let { RoomInvitation(it[2], it[1]) }
    }
}
