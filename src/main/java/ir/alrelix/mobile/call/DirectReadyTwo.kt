/*
 * Reports the grant as ready to direct calls, with the flag true.
 */
package ir.alrelix.mobile.call

import ir.alrelix.mobile.data.RoomMediaGrant

internal suspend fun directReadyTwo(
    service: NativeCallService,
    grant: RoomMediaGrant,
) {
    service.app.directCalls.ready(grant, true)
}
