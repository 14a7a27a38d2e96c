/*
 * Forwards each string and RoomLibrary pair, in that order, to RoomRepository._init_$lambda$1 and
 * returns its result.
 */
package ir.alrelix.mobile.data

import ir.alrelix.mobile.model.RoomLibrary

class RoomRepositoryExternalSyntheticLambda13 : (String, RoomLibrary) -> Any? {

    override fun invoke(value: String, library: RoomLibrary): Any? {
        return RoomRepository.`_init_$lambda$1`(value, library)
    }
}
