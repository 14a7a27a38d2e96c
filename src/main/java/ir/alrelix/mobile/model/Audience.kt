/*
 * Privacy audiences with wire strings; parse throws unless a value equals a wire string exactly.
 */
package ir.alrelix.mobile.model

enum class Audience(val wire: String) {
    EVERYONE("everyone"),
    FRIENDS("friends"),
    NOBODY("nobody"),
    ;

    companion object {
        fun parse(value: Any?) = entries.firstOrNull { it.wire == value }
            ?: error("Invalid privacy audience")
    }
}
