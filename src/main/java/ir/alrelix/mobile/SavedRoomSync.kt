/*
 * Sets a room's saved flag through account sync using the captured session record's token, and
 * reports an error to the room repository when that call returns false.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.SessionRecord
import kotlinx.coroutines.CoroutineScope

internal class SavedRoomSync(
    private val application: NativeApplication,
    private val id: String,
    private val saved: Boolean,
    private val record: SessionRecord,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (
            !application.accountSync.setSaved(
                id,
                saved,
                record.token,
            )
        ) {
            // The message prefers the account sync state's current error and falls back to a fixed
            // retry text when that error is null.
            application.rooms.savedRoomsError(
                record,
                application.accountSync.state.value.error
                    ?: "Saved rooms are still syncing. Retry when connected.",
            )
        }
    }
}
