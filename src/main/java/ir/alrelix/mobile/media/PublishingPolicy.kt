/*
 * Holds pure publishing rules that scale the screen capture to a quality's longest edge and pick
 * the device audio status.
 */
package ir.alrelix.mobile.media

import android.os.Build

internal object PublishingPolicy {
    fun screenDimensions(width: Int, height: Int, quality: ScreenQuality): Pair<Int, Int> {
        require(width > 0 && height > 0)
        val scale = minOf(1.0, quality.longest.toDouble() / maxOf(width, height))
        // For example, 2560x1440 at BALANCED scales by 0.5 to 1280x720. Dimensions round down to
        // even values, and since the scale is capped at 1, small screens are not enlarged.
        val w = (width * scale).toInt() / 2 * 2
        val h = (height * scale).toInt() / 2 * 2
        return w.coerceAtLeast(2) to h.coerceAtLeast(2)
    }

    fun deviceAudio(
        api: Int,
        wanted: Boolean,
        sharing: Boolean,
        canPublishMic: Boolean,
        connected: Boolean = true,
    ) =
        when {
            // The checks run in order, so OFF wins over an old API level, and UNAVAILABLE wins
            // over a lost connection.
            !wanted || !sharing -> DeviceAudioStatus.OFF
            api < Build.VERSION_CODES.Q -> DeviceAudioStatus.UNAVAILABLE
            !connected -> DeviceAudioStatus.RECONNECTING
            !canPublishMic -> DeviceAudioStatus.PAUSED
            else -> DeviceAudioStatus.ACTIVE
        }
}
