/*
 * Parses a room's music state from JSON into an immutable snapshot and works out the live playback
 * position from it. parse rejects bad input with require and checkNotNull. It checks the room id,
 * the revision, queue and custom-track counts, duplicate ids, the offset range and the play style.
 * It turns the seconds offset into milliseconds and records the server-side elapsed time. position
 * then adds the local time passed since the snapshot's received value, clamped to the track
 * length.
 */
package ir.alrelix.mobile.model

import org.json.JSONException
import org.json.JSONObject

data class RoomMusic(
    val room: String,
    val revision: Long,
    val queue: List<MusicTrack>,
    val track: MusicTrack?,
    val playing: Boolean,
    val offset: Long,
    val elapsedAtReceipt: Long,
    val received: Long,
    val style: String,
    val mode: String,
    val customTracks: List<MusicTrack> = emptyList(),
    val storageUsed: Long = 0,
) {
    /**
     * Sums offset, server elapsed and local elapsed, then clamps. For example, offset 5000,
     * elapsedAtReceipt 2000, received 1000, now 4000 and playing gives 10000. With no track or a
     * non-positive duration, the cap is one day.
     */
    fun position(now: Long): Long {
        // A now earlier than received adds nothing, and a paused snapshot never advances.
        val elapsed = if (playing) (now - received).coerceAtLeast(0L) else 0L
        val duration = track?.durationMs?.takeIf { it > 0L } ?: 24 * 60 * 60 * 1000L
        return (offset + elapsedAtReceipt + elapsed).coerceIn(0, duration)
    }

    companion object {
        /**
         * The keys are the only playStyle values parse accepts, iterated in this order.
         */
        val styles = linkedMapOf(
            "playlist" to "Queue",
            "loop_all" to "Repeat all",
            "once" to "One track",
            "loop" to "Repeat one",
        )

        @Throws(JSONException::class)
        fun parse(value: JSONObject, received: Long): RoomMusic {
            val room = value.getString("roomId")
            // A null revision throws IllegalStateException, not the declared JSONException.
            val revision = checkNotNull(PresenceStatus.revision(value.opt("revision"))) {
                "Invalid music revision"
            }
            require(PostFields.validId(room))
            val queueJson = value.getJSONArray("queue")
            // The count is capped before any track is parsed.
            require(queueJson.length() <= 2_000)
            val queue = (0 until queueJson.length()).map { index ->
                MusicTrack.parse(queueJson.getJSONObject(index))
            }
            require(queue.map(MusicTrack::id).toSet().size == queue.size)
            val song = value.optJSONObject("currentTrack")?.let(MusicTrack::parse)
            val playback = value.getJSONObject("playback")
            val playing = playback.optBoolean("isPlaying")
            val offsetSeconds = playback.optDouble("offset", 0.0)
            require(offsetSeconds.isFinite() && offsetSeconds in 0.0..86_400.0)
            val serverTime = value.optLong("serverTime")
            val startedAt = playback.optLong("startedAt")
            // Server elapsed is counted only while playing with a positive startedAt, capped at
            // one day. For example, serverTime 10000 and startedAt 4000 give 6000.
            val elapsed = if (playing && startedAt > 0) {
                (serverTime - startedAt).coerceIn(0L, 24 * 60 * 60 * 1_000L)
            } else 0L
            val style = value.optString("playStyle", "playlist")
            require(style in styles)
            val customJson = value.optJSONArray("customTracks")
            require(customJson == null || customJson.length() <= 2_000)
            val customTracks = customJson?.let { array ->
                (0 until array.length()).map { index -> MusicTrack.parse(array.getJSONObject(index)) }
            }.orEmpty()
            require(customTracks.map(MusicTrack::id).distinct().size == customTracks.size)
            // The offset is truncated to milliseconds, so 12.5 seconds becomes 12500. musicMode is
            // not validated, and a negative storageUsed becomes 0.
            return RoomMusic(
                room,
                revision,
                queue,
                song,
                playing,
                (offsetSeconds * 1_000).toLong(),
                elapsed,
                received,
                style,
                value.optString("musicMode", "custom"),
                customTracks,
                value.optLong("storageUsed").coerceAtLeast(0),
            )
        }
    }
}
