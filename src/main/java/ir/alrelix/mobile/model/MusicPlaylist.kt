/*
 * Parses a playlist from JSON, allowing at most 2000 tracks and passing each one to
 * MusicTrack.parse, whose failures propagate.
 */
package ir.alrelix.mobile.model

import org.json.JSONObject

data class MusicPlaylist(
    val id: String,
    val name: String,
    val tracks: List<MusicTrack>,
) {
    companion object {
        fun parse(value: JSONObject): MusicPlaylist {
            val id = value.getString("id")
            require(PostFields.validId(id))
            val array = value.getJSONArray("tracks")
            require(array.length() <= 2000)
            return MusicPlaylist(
                id = id,
                name = value.getString("name").take(200),
                tracks = (0 until array.length()).map { MusicTrack.parse(array.getJSONObject(it)) },
            )
        }
    }
}
