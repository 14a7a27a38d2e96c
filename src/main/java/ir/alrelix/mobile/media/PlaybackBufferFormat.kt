/*
 * Describes a mixer buffer's encoding, channel count and sample rate, and accepts it only when the
 * read size fills the whole buffer.
 */
package ir.alrelix.mobile.media

internal data class PlaybackBufferFormat(
    val encoding: Int,
    val channels: Int,
    val sampleRate: Int,
) {
    fun valid(bytes: Int, capacity: Int) =
        encoding in 1..4 &&
            channels in 1..2 && sampleRate in 8_000..192_000 && bytes > 0 && capacity == bytes
}
