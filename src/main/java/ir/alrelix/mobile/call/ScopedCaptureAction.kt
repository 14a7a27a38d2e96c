/*
 * Checks that a camera or sharing toggle still targets the same user, room and lease, and still
 * sees the capture state it expected.
 */
package ir.alrelix.mobile.call

import ir.alrelix.mobile.data.RoomMediaGrant

internal data class ScopedCaptureAction(
    val userId: String,
    val roomId: String,
    val leaseId: String,
    val camera: Boolean,
    val expectedEnabled: Boolean,
) {
    fun matches(
        actor: String?,
        grant: RoomMediaGrant?,
        cameraEnabled: Boolean,
        sharingEnabled: Boolean,
    ): Boolean {
        val active = grant != null &&
            actor == userId &&
            grant.userId == userId &&
            grant.roomId == roomId &&
            grant.voiceSessionId == leaseId
        // The camera field picks which flag is compared; for example, camera=true,
        // cameraEnabled=false and expectedEnabled=false passes.
        return active && (if (camera) cameraEnabled else sharingEnabled) == expectedEnabled
    }
}
