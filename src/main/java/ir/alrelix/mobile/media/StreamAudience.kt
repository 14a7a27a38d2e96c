/*
 * Groups identities into sets by whether they are watching, not watching or unavailable.
 */
package ir.alrelix.mobile.media

data class StreamAudience(
    val watching: Set<String> = emptySet(),
    val notWatching: Set<String> = emptySet(),
    val unavailable: Set<String> = emptySet(),
)
