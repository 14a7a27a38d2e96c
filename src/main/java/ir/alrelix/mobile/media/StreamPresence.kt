package ir.alrelix.mobile.media

data class StreamPresence(
    val screens: Set<String> = emptySet(),
    val pausedScreens: Set<String> = emptySet(),
    val cameras: Set<String> = emptySet(),
    val viewers: Map<String, Set<String>> = emptyMap(),
    val reported: Set<String> = emptySet(),
) {
    /**
     * Members other than the sharer fall into exactly one group. Reporters not watching this
     * sharer are notWatching; members who never reported (legacy clients) are unavailable.
     */
    fun audience(sharer: String, members: Set<String>): StreamAudience {
        // A sharer not currently sharing a screen gets an empty audience.
        if (sharer !in screens) return StreamAudience()
        val receivers = members - sharer
        val watching = viewers[sharer].orEmpty().intersect(receivers)
        val notWatching = (receivers intersect reported) - watching
        val unavailable = receivers - reported - watching
        return StreamAudience(watching, notWatching, unavailable)
    }
}
