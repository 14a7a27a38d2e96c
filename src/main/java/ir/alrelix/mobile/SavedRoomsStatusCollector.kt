/*
 * Turns each account sync state into a saved rooms status for the current, possibly null, session
 * token.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.AccountSyncState
import kotlinx.coroutines.flow.FlowCollector

internal class SavedRoomsStatusCollector(
    private val application: NativeApplication,
) : FlowCollector<AccountSyncState> {
    override suspend fun emit(value: AccountSyncState) {
        // Ready requires roomsReady and no loading; roomsReady true with loading true reports not
        // ready.
        application.rooms.savedRoomsStatus(
            application.account.state.value.session?.token,
            value.roomsReady && !value.loading,
            value.busy,
        )
    }
}
