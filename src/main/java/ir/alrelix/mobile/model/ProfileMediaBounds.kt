package ir.alrelix.mobile.model

import java.io.IOException

object ProfileMediaBounds {
    const val MAX_SIDE = 16_384
    const val MAX_PIXELS = 40_000_000L

    /**
     * Checks an image's size before its pixels are allocated. Unknown (0 or negative) sizes and
     * images larger than [MAX_SIDE] per side or [MAX_PIXELS] in total throw.
     */
    fun dimensions(width: Int, height: Int) {
        if (width <= 0 || height <= 0) throw IOException("This image could not be opened.")
        if (width > MAX_SIDE || height > MAX_SIDE || width.toLong() * height > MAX_PIXELS) {
            throw IOException("This image is too large. Choose a smaller image.")
        }
    }
}
