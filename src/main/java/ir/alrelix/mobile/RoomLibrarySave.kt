/*
 * Saves a room library through the library store, passing the password first and the library
 * second.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.RoomLibraryStore
import ir.alrelix.mobile.model.RoomLibrary

internal class RoomLibrarySave(
    private val store: RoomLibraryStore,
) : (String, RoomLibrary) -> Unit {
    override fun invoke(password: String, library: RoomLibrary) {
        store.save(password, library)
    }
}
