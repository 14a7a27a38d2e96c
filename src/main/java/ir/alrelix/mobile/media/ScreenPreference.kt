/*
 * Screen sharing settings, with balanced quality and device audio off by default.
 */
package ir.alrelix.mobile.media

data class ScreenPreference(
    val quality: ScreenQuality = ScreenQuality.BALANCED,
    val deviceAudio: Boolean = false,
)
