/*
 * Keeps each member's latest viewer report with the time it arrived, and merges these reports with
 * the caller's screen, camera and local-watching state into a StreamPresence. Both receive and
 * snapshot prune first, so reports from departed members, reports older than 45 seconds and
 * reports stamped later than now never count.
 */
package ir.alrelix.mobile.media

class StreamViewerRegistry {
    private val reports = LinkedHashMap<String, Report>()

    fun receive(sender: String, data: ByteArray, members: Set<String>, now: Long): StreamViewerPacket? {
        if (!sender.isStreamIdentity() || sender !in members || now < 0) return null
        val packet = StreamViewerPacket.parse(data) ?: return null
        prune(members, now)
        // At 200 entries, new senders are refused, but senders already stored can still refresh
        // their report.
        if (sender !in reports && reports.size >= 200) return null
        // A sender listing itself is filtered out, so nobody counts as watching their own share.
        reports[sender] = Report(packet.watching.filterTo(mutableSetOf()) { it != sender }.toSet(), now)
        return packet
    }

    fun remove(identity: String) {
        reports.remove(identity)
    }

    fun clear() {
        reports.clear()
    }

    fun snapshot(
        now: Long,
        members: Set<String>,
        screens: Set<String>,
        paused: Set<String>,
        cameras: Set<String>,
        self: String?,
        watching: Set<String>,
    ): StreamPresence {
        prune(members, now)
        val liveScreens = screens.filterTo(mutableSetOf()) {
            it in members && it.isStreamIdentity()
        }
        val livePaused = paused.intersect(liveScreens)
        val trustedSelf = self?.takeIf { it in members && it.isStreamIdentity() }
        // Paused sharers get an empty viewer set even when reports name them.
        return StreamPresence(
            screens = liveScreens,
            pausedScreens = livePaused,
            cameras = cameras.filterTo(mutableSetOf()) { it in members && it.isStreamIdentity() },
            viewers = liveScreens.associateWith { sharer ->
                if (sharer in livePaused) emptySet() else buildSet {
                    reports.forEach { (viewer, report) ->
                        if (viewer != sharer && sharer in report.watching) add(viewer)
                    }
                    // The local user is added from the caller's watching set rather than from a
                    // report, and only if they are a valid member.
                    if (trustedSelf != null && trustedSelf != sharer && sharer in watching) add(trustedSelf)
                }
            },
            reported = reports.keys.toSet() + listOfNotNull(trustedSelf),
        )
    }

    // Drops reports from non-members, from the future, or older than 45 seconds.
    private fun prune(members: Set<String>, now: Long) {
        reports.entries.removeAll { (identity, report) ->
            identity !in members || now < report.at || now - report.at >= 45_000L
        }
    }

    private data class Report(val watching: Set<String>, val at: Long)
}

/**
 * A name that fails this check is discarded as a sender, screen, camera or self identity.
 */
internal fun String.isStreamIdentity(): Boolean =
    matches(Regex("[A-Za-z0-9_-]{1,128}"))
