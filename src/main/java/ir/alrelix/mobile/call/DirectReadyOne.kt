/*
 * Reports the grant as ready to direct calls, with the flag false.
 */
package ir.alrelix.mobile.call

import ir.alrelix.mobile.data.RoomMediaGrant

internal suspend fun directReadyOne(
    service: NativeCallService,
    grant: RoomMediaGrant,
) {
    service.app.directCalls.ready(grant, false)
}
