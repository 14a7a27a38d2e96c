package ir.alrelix.mobile.model

/**
 * Fractions such as 3.5 would truncate to 3, but the double comparison then fails, so they are
 * rejected.
 */
private const val MAX_SYNC_REVISION = 9_007_199_254_740_991L

// Accepts only non-negative whole numbers up to 2^53 - 1.
internal fun syncRevision(value: Any?): Long? = (value as? Number)
    ?.toLong()
    ?.takeIf { it in 0L..MAX_SYNC_REVISION && (value as Number).toDouble() == it.toDouble() }
