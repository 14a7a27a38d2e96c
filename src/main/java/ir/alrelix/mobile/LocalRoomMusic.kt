/*
 * Immutable music listening state, with volume defaulting to 0.6 and an optional error.
 */
package ir.alrelix.mobile

internal data class LocalRoomMusic(
    val listening: Boolean = false,
    val volume: Float = 0.6f,
    val error: String? = null,
)
