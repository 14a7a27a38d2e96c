/*
 * Holds the limits for voice notes, checks a recording against them and formats a duration as
 * minutes and seconds.
 */
package ir.alrelix.mobile.model

import java.util.Locale
import kotlin.ranges.coerceIn

object VoiceNote {
    const val MIME = "audio/mp4"
    const val NAME = "voice-message.m4a"
    const val MIN_MS = 800L
    const val MAX_MS = 5L * 60L * 1_000L
    const val MAX_BYTES = 8L * 1024L * 1024L

    fun valid(duration: Long, size: Long) =
        duration in MIN_MS..MAX_MS && size in 1..MAX_BYTES

    fun time(duration: Long): String {
        // The value is clamped, then whole seconds are kept: 125,999 ms gives 125 s and prints
        // "2:05"; negative durations print "0:00".
        val total = (duration.coerceIn(0L, MAX_MS) / 1_000L).toInt()
        return "%d:%02d".format(Locale.ROOT, total / 60, total % 60)
    }
}
