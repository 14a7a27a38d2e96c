/*
 * Function value that loads a RoomLibrary from RoomLibraryStore for the given string and returns
 * it.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.RoomLibraryStore
import ir.alrelix.mobile.model.RoomLibrary

internal class RoomLibraryLoader(private val receiver: RoomLibraryStore) : (String) -> RoomLibrary { override fun invoke(p1: String) = receiver.load(p1) }
