/*
 * Picks video ids to subscribe to: none unless watching, only the preferred id if one is given,
 * and otherwise screen shares first, then ids in alphabetical order, capped at limit.
 */
package ir.alrelix.mobile.media

import kotlin.comparisons.compareBy

object VideoSubscriptionPolicy {
    fun selected(
        candidates: List<VideoCandidate>,
        watching: Boolean,
        limit: Int = 8,
        preferred: String? = null,
    ): Set<String> {
        require(limit in 1..16)
        if (!watching) return emptySet()
        // A preferred id missing from candidates yields an empty set, with no fallback.
        preferred?.let { wanted ->
            return candidates.filter { it.id == wanted }.mapTo(mutableSetOf()) { it.id }
        }
        return candidates.distinctBy { it.id }
            .sortedWith(compareBy<VideoCandidate> { !it.screenShare }.thenBy { it.id })
            .take(limit)
            .mapTo(mutableSetOf()) { it.id }
    }
}
