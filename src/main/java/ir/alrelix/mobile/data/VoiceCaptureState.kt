/*
 * Snapshot of a voice capture with its phase, attachment scope, duration, level and error. `busy`
 * is true from STARTING through STOPPING, so IDLE and FAILED both count as free.
 */
package ir.alrelix.mobile.data

import ir.alrelix.mobile.model.AttachmentScope

data class VoiceCaptureState(
    val phase: VoiceCapturePhase = VoiceCapturePhase.IDLE,
    val boundary: AttachmentScope? = null,
    val duration: Long = 0,
    val level: Int = 0,
    val error: String? = null
) {
    val busy: Boolean
        get() = phase in setOf(
            VoiceCapturePhase.STARTING,
            VoiceCapturePhase.RECORDING,
            VoiceCapturePhase.STOPPING
        )
}
