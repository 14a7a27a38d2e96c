package ir.alrelix.mobile.model

/** Pure post-media playback access and position helpers. */
object RecordedPlayback {
    enum class Access { CONFIRMED, UNAVAILABLE, RETRY }

    /**
     * @param unavailable that media entry is currently unavailable, independent
     * of the whole page.
     * @param post authenticated page snapshot; null means it could not be read.
     * @param index client array index, still untrusted.
     * @param expected media value the caller expects at that index.
     * @param revealed whether a spoiler-hidden playback has been deliberately shown.
     * @return confirmation, terminal unavailability, or transient retry.
     */
    fun access(
        unavailable: Boolean,
        post: PostCard?,
        index: Int,
        expected: PostMedia,
        revealed: Boolean,
    ): Access = when {
        // Per-entry unavailability wins even when the page snapshot could not be read.
        unavailable -> Access.UNAVAILABLE
        // An unreadable page is transient, so the caller retries instead of treating the media as
        // gone.
        post == null -> Access.RETRY
        // Opening a spoiler media is an explicit local view decision.
        post.media.getOrNull(index) != expected || (post.spoiler && !revealed) -> Access.UNAVAILABLE
        else -> Access.CONFIRMED
    }

    /** Call statuses that may own microphone/speaker audio. */
    fun callOwnsAudio(status: String): Boolean = status in setOf("connecting", "connected", "recovering")

    /** Clamp a restored playback position to a known (or bounded placeholder) media duration. */
    fun position(saved: Long, duration: Long = 0): Long =
        saved.coerceAtLeast(0).coerceAtMost(if (duration > 0) duration else 36_000_000L)

    /** Convert a 0..1000 seek bar position into an overflow-free millisecond position. */
    fun seek(duration: Long, fraction: Int): Long {
        // A negative duration gives a position of 0.
        val d = duration.coerceAtLeast(0)
        val f = fraction.coerceIn(0, 1000).toLong()
        // Dividing first keeps d * f from overflowing; for d = 12_345 and f = 500 this gives 12 *
        // 500 + 345 * 500 / 1000 = 6_172.
        return d / 1000 * f + (d % 1000 * f / 1000)
    }

    /** Map a valid playback position to the 0..1000 seek bar. */
    fun fraction(position: Long, duration: Long): Int =
        if (duration > 0) (position.coerceAtLeast(0).toDouble() / duration * 1000).toInt().coerceIn(0, 1000) else 0

    /** Fixed-format media time independent of the locale. */
    fun time(ms: Long): String {
        // Negative input formats as 0:00.
        val seconds = ms.coerceAtLeast(0) / 1000
        // From one hour up, minutes are padded: 3_725_000 ms gives 1:02:05.
        if (seconds >= 3600) {
            return "${seconds / 3600}:${(seconds / 60 % 60).toString().padStart(2, '0')}:" +
                "${(seconds % 60).toString().padStart(2, '0')}"
        }
        // Minutes are not padded here: 65_000 ms gives 1:05.
        return "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}"
    }
}
