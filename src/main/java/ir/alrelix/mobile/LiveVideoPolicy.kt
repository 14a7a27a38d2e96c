package ir.alrelix.mobile

internal object LiveVideoPolicy {
    /**
     * Keeps current while it is still available, else takes the first flagged entry, else the
     * first entry. Returns null when the list is empty.
     */
    fun selected(current: String?, available: List<Pair<String, Boolean>>): String? =
        current?.takeIf { wanted -> available.any { it.first == wanted } }
            ?: available.firstOrNull { it.second }?.first
            ?: available.firstOrNull()?.first

    /**
     * Sizes of zero or less fall back to 16:9. Otherwise the ratio is clamped, so 4000×1000 gives
     * 2.39.
     */
    fun aspect(width: Int, height: Int): Float =
        if (width <= 0 || height <= 0) 16f / 9f
        else (width.toFloat() / height.toFloat()).coerceIn(0.41841003f, 2.39f)

    fun position(value: Float, extent: Int, size: Int, margin: Int): Float {
        // The limit never drops below margin. With extent 100, size 90 and margin 8, the position
        // is pinned at 8.
        val limit = (extent - size - margin).coerceAtLeast(margin)
        return value.coerceIn(margin.toFloat(), limit.toFloat())
    }

    /** Short windows outside compact and picture-in-picture mode use a single toolbar. */
    fun singleToolbar(heightDp: Int, compact: Boolean, pip: Boolean): Boolean =
        heightDp in 1..239 && !compact && !pip

    /** Only remote screen shares with separately published audio get a stream audio control. */
    fun streamAudioControl(screen: Boolean, local: Boolean, separateAudioPublished: Boolean): Boolean =
        screen && !local && separateAudioPublished
}
