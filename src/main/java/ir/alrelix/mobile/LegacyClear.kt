/*
 * Lets callers clear legacy library data for a token through a function value.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.RoomLibraryStore

internal class LegacyClear(
    private val store: RoomLibraryStore,
) : (String) -> Unit {
    override fun invoke(token: String) {
        store.clearLegacy(token)
    }
}
