/*
 * Immutable live video state holding tile entries, the selected id and display flags.
 */
package ir.alrelix.mobile

data class LiveVideoSnapshot(
    val active: Boolean = false,
    val entries: List<LiveVideoEntry> = emptyList(),
    val selected: String? = null,
    val muted: Boolean = false,
    val retry: Int = 0,
    val pipOwner: Any? = null,
    val selfMirror: Boolean = true,
) {
    /**
     * Null when selected is null or no entry has that id. If ids repeat, the first match wins.
     */
    val current: LiveVideoEntry? get() = entries.firstOrNull { it.id == selected }
}
