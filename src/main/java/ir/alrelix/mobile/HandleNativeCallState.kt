package ir.alrelix.mobile

import ir.alrelix.mobile.data.AccountSnapshot
import ir.alrelix.mobile.data.RoomMediaGrant
import ir.alrelix.mobile.data.SocialSnapshot

/**
 * Reads and stores no argument, and always returns Unit.
 */
private suspend fun handleNativeCallState(
    account: AccountSnapshot,
    social: SocialSnapshot,
    grant: RoomMediaGrant?,
    callState: NativeCallSnapshot,
) {
    // Only the emission matters; the combined values are ignored.
}
