/*
 * Turns a token into the set of legacy saved entries by asking the library store directly.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.RoomLibraryStore

internal class LegacySavedLookup(
    private val store: RoomLibraryStore,
) : (String) -> Set<String> {
    override fun invoke(token: String): Set<String> {
        return store.legacySaved(token)
    }
}
