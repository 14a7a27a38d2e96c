/*
 * Passes a lobby payload from the shell to applyLobby unchanged.
 */
package ir.alrelix.mobile.data

import org.json.JSONObject

internal suspend fun RoomRepository.acceptShellLobby(payload: JSONObject) {
    applyLobby(payload)
}
