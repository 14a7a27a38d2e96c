/*
 * Immutable account sync snapshot: saved rooms, notification preferences, load flags and error,
 * plus an alert check.
 */
package ir.alrelix.mobile.data

import ir.alrelix.mobile.model.AccountNotificationPreferences
import ir.alrelix.mobile.model.SavedRoomsSnapshot

data class AccountSyncState(
    val rooms: SavedRoomsSnapshot? = null,
    val notifications: AccountNotificationPreferences? = null,
    val loading: Boolean = false,
    val busy: Boolean = false,
    val roomsReady: Boolean = false,
    val notificationsReady: Boolean = false,
    val error: String? = null,
    val legacyRooms: Set<String> = emptySet(),
) {
    /**
     * True only when preferences are loaded, owned by owner, and enable key at now; null
     * preferences yield false.
     */
    fun alerts(
        owner: String,
        key: String,
        now: Long = System.currentTimeMillis(),
    ): Boolean = notificationsReady && notifications?.let {
        it.owner == owner && it.enabled(key, now)
    } == true
}
