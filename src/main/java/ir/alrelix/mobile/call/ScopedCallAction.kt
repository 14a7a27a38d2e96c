/*
 * Holds the user, room, lease and expected intent that a call action was issued for, and derives
 * the intent it produces.
 */
package ir.alrelix.mobile.call

import ir.alrelix.mobile.data.RoomMediaGrant
import ir.alrelix.mobile.media.CallIntent

internal data class ScopedCallAction(
    val userId: String,
    val roomId: String,
    val leaseId: String,
    val action: String,
    val expected: CallIntent,
) {
    /**
     * A null grant fails at the userId check, and the intent must equal expected.
     */
    fun matches(user: String?, grant: RoomMediaGrant?, intent: CallIntent): Boolean =
        user == userId &&
            grant?.userId == userId &&
            grant.roomId == roomId &&
            grant.voiceSessionId == leaseId &&
            expected == intent

    /**
     * Unrecognised actions yield expected unchanged.
     */
    val next: CallIntent
        get() = when (action) {
            "ir.alrelix.native.MUTE" -> expected.toggleMute()
            "ir.alrelix.native.DEAFEN" -> expected.toggleDeafen()
            else -> expected
        }
}
