/*
 * Immutable call state whose stream presence is kept only while status is "connected". Updates
 * return modified copies.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.media.CallIntent
import ir.alrelix.mobile.media.StreamPresence

data class NativeCallSnapshot(
    val status: String = "idle",
    val name: String = "",
    val intent: CallIntent = CallIntent(),
    val moderatorMuted: Boolean = false,
    val camera: Boolean = false,
    val sharing: Boolean = false,
    val captureBusy: Boolean = false,
    val error: String? = null,
    val speaking: Set<String> = emptySet(),
    val microphones: Map<String, Boolean> = emptyMap(),
    val streams: StreamPresence = StreamPresence()
) {
    /**
     * Any other status, such as the default "idle", replaces the presence with an empty
     * StreamPresence().
     */
    fun withStreamPresence(presence: StreamPresence) =
        copy(streams = if (status == "connected") presence else StreamPresence())

    /**
     * Leaves name, intent, camera, error and the other fields as they were.
     */
    fun connected(microphones: Map<String, Boolean>, presence: StreamPresence) = copy(
        status = "connected",
        microphones = microphones,
        streams = presence
    )
}
