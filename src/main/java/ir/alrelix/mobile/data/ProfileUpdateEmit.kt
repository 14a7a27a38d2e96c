/*
 * Applies the profile identity to the repository when the payload parses, then always emits the
 * payload as a "profile:update" account event with the session's user id and token.
 */
package ir.alrelix.mobile.data

import ir.alrelix.mobile.model.ProfileIdentity
import org.json.JSONObject

internal class ProfileUpdateEmit(
    val value: JSONObject,
    val repository: RoomRepository,
    val record: SessionRecord,
) {
    suspend operator fun invoke() {
        ProfileIdentity.parse(value)?.let(repository::applyIdentity)
        repository.mutableEvents.emit(
            AccountEvent(
                owner = record.userId,
                token = record.token,
                name = "profile:update",
                value = value,
            ),
        )
    }
}
