/*
 * Rebinds the activities store on each account, room and grant emission. Only when its boundary
 * changes does it reset local music and restart the sync job.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.AccountSnapshot
import ir.alrelix.mobile.data.RoomMediaGrant
import ir.alrelix.mobile.data.RoomSnapshot
import ir.alrelix.mobile.data.SessionState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class ActivitiesBoundaryCollector<T>(
    private val application: NativeApplication,
) : FlowCollector<Triple<AccountSnapshot, RoomSnapshot, RoomMediaGrant?>> {
    override suspend fun emit(value: Triple<AccountSnapshot, RoomSnapshot, RoomMediaGrant?>) {
        val (account, social, grant) = value
        // Session stays null unless the account is signed in.
        val session = account.takeIf { it.status == SessionState.Status.SIGNED_IN }?.session
        // Read before bind, which may replace the boundary, so the check below compares the old
        // value with the new one.
        val previousBoundary = application.activities.state.value.boundary
        application.activities.bind(session, social, grant)
        if (application.activities.state.value.boundary != previousBoundary) {
            application.localMusic.value = LocalRoomMusic()
            // Stop the previous boundary's sync job before any new one is stored in its place.
            application.activityRefresh?.cancel()
            // When the new boundary is null, no sync job is launched.
            if (application.activities.state.value.boundary != null) {
                application.activityRefresh = application.scope.launch {
                    application.activities.sync()
                }
            }
        }
    }
}
