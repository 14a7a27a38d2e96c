/*
 * Updates one participant's muted or deafened flag in the current room, matching the event's
 * userId, and republishes the room state.
 */
package ir.alrelix.mobile.data

import org.json.JSONObject

internal suspend fun RoomRepository.updateParticipants(value: JSONObject, event: String) {
    val current = mutable.value.current ?: return
    val userId = value.optString("userId")
    val participants = current.participants.map { person ->
        if (person.id != userId) return@map person
        // "media:state" sets muted and any other event sets deafened; a missing key keeps the old
        // value, and a userId that matches nobody leaves the list unchanged.
        if (event == "media:state") {
            person.copy(
                muted = value.optBoolean("isMuted", person.muted)
            )
        } else {
            person.copy(
                deafened = value.optBoolean("isDeafened", person.deafened)
            )
        }
    }
    mutable.value = mutable.value.copy(
        current = current.copy(participants = participants)
    )
}
