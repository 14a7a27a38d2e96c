/*
 * Picks a voice bitrate from connection quality with hysteresis: observe switches to the 48,000
 * constrained rate once weak readings (POOR or LOST) span at least 4,000 of now's units, and back
 * to 192,000 once strong readings (GOOD or EXCELLENT) span 20,000. It returns a message only when
 * it switches. Data-saving mode starts constrained and never recovers.
 */
package ir.alrelix.mobile.media

import io.livekit.android.room.participant.ConnectionQuality

internal class VoiceBitratePolicy(private val dataSaving: Boolean) {
    var constrained = dataSaving
        private set
    private var weakSince: Long? = null
    private var strongSince: Long? = null
    val bitrate: Int get() = if (constrained) 48_000 else 192_000

    // Returns a human-readable transition once the connection remains stable for the dwell window.
    fun observe(quality: ConnectionQuality, now: Long): String? {
        val weak = quality == ConnectionQuality.POOR || quality == ConnectionQuality.LOST
        val strong = quality == ConnectionQuality.GOOD || quality == ConnectionQuality.EXCELLENT
        // Any reading that is not weak clears the timer, so the dwell must be unbroken.
        weakSince = if (weak && !constrained) weakSince ?: now else null
        strongSince = if (strong && constrained && !dataSaving) strongSince ?: now else null
        val weakElapsed = weakSince?.let { now - it }
        val strongElapsed = strongSince?.let { now - it }
        return when {
            weakElapsed != null && weakElapsed >= 4_000 -> { constrained = true; weakSince = null; "weak connection" }
            strongElapsed != null && strongElapsed >= 20_000 -> { constrained = false; strongSince = null; "connection recovered" }
            else -> null
        }
    }
}
