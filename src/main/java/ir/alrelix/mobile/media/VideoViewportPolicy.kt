/*
 * Shrinks the size so its longer side is at most 1920 and keeps the aspect ratio, so 3840x2160
 * becomes 1920x1080.
 */
package ir.alrelix.mobile.media

object VideoViewportPolicy {
    fun dimensions(width: Int, height: Int): Pair<Int, Int> {
        require(width > 0 && height > 0)
        val scale = minOf(1.0, 1_920.0 / maxOf(width, height))
        return (width * scale).toInt().coerceAtLeast(1) to (height * scale).toInt().coerceAtLeast(1)
    }
}
