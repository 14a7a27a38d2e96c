/*
 * Screen share presets, each giving the longest edge in pixels and a frame rate.
 */
package ir.alrelix.mobile.media

enum class ScreenQuality(val longest: Int, val fps: Int) {
    ECONOMY(854, 10),
    BALANCED(1_280, 15),
    SMOOTH(1_280, 30),
    DETAIL(1_920, 15);

    companion object {
        /**
         * Matches the exact constant name and returns null for null or unknown values.
         */
        fun parse(value: String?) = entries.firstOrNull { it.name == value }
    }
}
