/*
 * Emits a room:game_changed account event for the session's user and token, with an empty JSON
 * payload.
 */
package ir.alrelix.mobile.data

import org.json.JSONObject

internal suspend fun RoomRepository.acceptServerGameChanged(session: SessionRecord) {
    mutableEvents.emit(AccountEvent(session.userId, session.token, "room:game_changed", JSONObject()))
}
