/*
 * Adds the session user to, or removes them from, the current room's moderator-muted set, but only
 * for events carrying the current room id and voice lease.
 */
package ir.alrelix.mobile.data

import org.json.JSONObject

internal suspend fun RoomRepository.updateModeratorMute(
    value: JSONObject,
    event: String,
    record: SessionRecord
) {
    val current = mutable.value.current ?: return
    if (value.optString("roomId") != current.id) return
    if (value.optString("voiceSessionId") != leaseId) return
    // A force mute that is not permanent changes nothing; any other event name removes the user.
    if (event == "voice:force_mute" && !value.optBoolean("permanent")) return
    val moderatorMuted = if (event == "voice:force_mute") {
        current.moderatorMuted + record.userId
    } else {
        current.moderatorMuted - record.userId
    }
    mutable.value = mutable.value.copy(
        current = current.copy(moderatorMuted = moderatorMuted)
    )
}
