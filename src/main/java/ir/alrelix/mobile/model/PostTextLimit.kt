/*
 * Returns the char offset in source at which to cut it so that replacing destination's start..end
 * keeps the text within limit code points.
 */
package ir.alrelix.mobile.model

object PostTextLimit {
    fun prefix(source: String, destination: String, start: Int, end: Int, limit: Int): Int {
        require(start >= 0 && start <= destination.length && start <= end && end <= destination.length && limit >= 0)
        val sourceCodePoints = source.codePointCount(0, source.length)
        // With limit 10, an 11-code-point destination and a 5-code-point range, allowed is 4.
        val allowed = limit - destination.codePointCount(0, destination.length) + destination.codePointCount(start, end)
        return source.offsetByCodePoints(0, minOf(allowed.coerceAtLeast(0), sourceCodePoints))
    }
}
