/*
 * Removes a file from a room's chat and republishes only if something was removed.
 */
package ir.alrelix.mobile.data

import org.json.JSONObject

internal suspend fun RoomRepository.removeFile(value: JSONObject) {
    val roomId = value.optString("roomId")
    val fileId = value.optString("fileId")
    if (chat.removeFile(roomId, fileId)) publishChat()
}
