package ir.alrelix.mobile.model

/**
 * Negative sizes become 0 and odd sizes round down, so 9 gives 4.
 */
object ImageMemoryPolicy {
    const val LIMIT_BYTES: Int = 8 * 1024 * 1024

    /** Returns 0 in the background, otherwise half of the current size. */
    fun target(current: Int, background: Boolean): Int = if (background) 0 else current.coerceAtLeast(0) / 2
}
