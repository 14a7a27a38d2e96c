/*
 * Adds a revision number to a capture action; matches fails on any revision change before the
 * capture checks run.
 */
package ir.alrelix.mobile.call

import ir.alrelix.mobile.data.RoomMediaGrant

internal data class ScopedPublishingAction(
    val capture: ScopedCaptureAction,
    val revision: Long,
) {
    fun matches(
        actor: String?,
        grant: RoomMediaGrant?,
        camera: Boolean,
        sharing: Boolean,
        currentRevision: Long,
    ): Boolean = revision == currentRevision &&
        capture.matches(actor, grant, camera, sharing)
}
