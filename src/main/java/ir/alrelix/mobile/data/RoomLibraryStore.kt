/*
 * Persists one RoomLibrary per owner in private SharedPreferences under a hashed key, and keeps a
 * one-time copy of the saved set that can later be emptied.
 */
package ir.alrelix.mobile.data

import android.content.Context
import android.content.SharedPreferences
import ir.alrelix.mobile.model.RoomLibrary
import java.security.MessageDigest

class RoomLibraryStore(context: Context) {
    /**
     * The application context is used so the store does not hold a shorter-lived context.
     */
    private val store = context.applicationContext.getSharedPreferences("native_room_library", Context.MODE_PRIVATE)
    // Preference key is the hex SHA-256 of the owner id.
    private fun key(owner: String): String =
        MessageDigest.getInstance("SHA-256").digest(owner.toByteArray()).joinToString("") { "%02x".format(it) }
    fun load(owner: String): RoomLibrary = RoomLibrary.parse(store.getString(key(owner), null))
    /**
     * apply writes to disk asynchronously, but a load right after it already sees the new value.
     */
    fun save(owner: String, value: RoomLibrary) { store.edit().putString(key(owner), value.encode()).apply() }
    // On first call, snapshots the currently saved set under the ".legacy" key.
    fun legacySaved(owner: String): Set<String> {
        val marker = "${key(owner)}.legacy"
        // Only the key's presence guards the copy, so once clearLegacy writes an empty library,
        // later calls return an empty set.
        if (!store.contains(marker)) store.edit().putString(marker, RoomLibrary(load(owner).saved).encode()).apply()
        return RoomLibrary.parse(store.getString(marker, null)).saved
    }
    fun clearLegacy(owner: String) { store.edit().putString("${key(owner)}.legacy", RoomLibrary().encode()).apply() }
}
