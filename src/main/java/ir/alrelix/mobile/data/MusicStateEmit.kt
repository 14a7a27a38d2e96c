/*
 * Publishes a payload as a "music:state" account event on the repository's event flow, stamped
 * with the session's user id and token.
 */
package ir.alrelix.mobile.data

import org.json.JSONObject

internal class MusicStateEmit(
    val repository: RoomRepository,
    val record: SessionRecord,
    val value: JSONObject,
) {
    suspend operator fun invoke() {
        repository.mutableEvents.emit(
            AccountEvent(
                owner = record.userId,
                token = record.token,
                name = "music:state",
                value = value,
            ),
        )
    }
}
