/*
 * Bridges a music upload into a suspend function value: room id, socket id and prepared media go
 * to the HTTP uploader with a cancel check and a Long progress callback.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.PreparedPostMedia
import ir.alrelix.mobile.network.RoomMusicUploadHttp
import org.json.JSONObject

internal class MusicUploadHttp(
    private val http: RoomMusicUploadHttp,
) : suspend (String, String, PreparedPostMedia, () -> Boolean, (Long) -> Unit) -> JSONObject {
    override suspend fun invoke(
        roomId: String,
        socketId: String,
        media: PreparedPostMedia,
        shouldCancel: () -> Boolean,
        progress: (Long) -> Unit,
    ): JSONObject {
        // The JSON result is returned exactly as the uploader gives it.
        return http.upload(roomId, socketId, media, shouldCancel, progress)
    }
}
