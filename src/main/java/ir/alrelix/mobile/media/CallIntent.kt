/*
 * Immutable mute and deafen choices. Deafening also keeps the microphone off, and a moderator mute
 * blocks publishing regardless.
 */
package ir.alrelix.mobile.media

data class CallIntent(
    val muted: Boolean = true,
    val deafened: Boolean = false
) {
    val microphoneEnabled: Boolean get() = !muted && !deafened

    fun toggleMute() = copy(muted = !muted)

    fun toggleDeafen() = copy(deafened = !deafened)

    fun canPublishMicrophone(moderatorMuted: Boolean) = microphoneEnabled && !moderatorMuted
}
