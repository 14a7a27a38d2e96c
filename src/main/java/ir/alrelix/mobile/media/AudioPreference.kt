/*
 * Audio processing switches plus an output gain limited to 0..2, which combines with a per-person
 * gain into the playback volume.
 */
package ir.alrelix.mobile.media

import kotlin.ranges.coerceIn

data class AudioPreference(
    val noiseSuppression: Boolean = true,
    val echoCancellation: Boolean = true,
    val autoGainControl: Boolean = true,
    val output: Float = 1f
) {
    init {
        require(output.isFinite() && output in 0f..2f)
    }

    fun volume(person: Float = 1f, deafened: Boolean = false): Double {
        if (deafened) return 0.0
        // A non-finite person gain counts as 1. For example, output 1.5 times person 2 gives 3,
        // which is capped to 2.0.
        return (output * (if (person.isFinite()) person.coerceIn(0f, 2f) else 1f)).coerceIn(0f, 2f).toDouble()
    }
}
