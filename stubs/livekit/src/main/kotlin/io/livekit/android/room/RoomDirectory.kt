// Stand-in for LiveKit's Android SDK, for running the app on a JVM.
package io.livekit.android.room

import io.livekit.android.events.DisconnectReason
import io.livekit.android.room.participant.Participant
import java.util.Base64
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

/**
 * What a LiveKit server does for the Rooms of this JVM: it keeps who joined which room (by server
 * URL and room name) and tells each member what the others publish, mute and send. Its lock also
 * guards every change of a Room, its participants and their publications.
 */
internal object RoomDirectory {
    private val sessions = mutableMapOf<Pair<String, String>, MutableList<Room>>()
    private val joined = mutableMapOf<Room, Pair<String, String>>()
    private val sids = AtomicLong()

    fun sid(prefix: String) = prefix + sids.incrementAndGet()

    /** A second join under the same identity ends the first, as LiveKit's server does. */
    fun join(room: Room, url: String, grant: AccessToken) {
        val session = url to grant.room
        val members = sessions.getOrPut(session) { mutableListOf() }
        members.firstOrNull { it.localParticipant.identity?.value == grant.identity }
            ?.close(DisconnectReason.DUPLICATE_IDENTITY)
        room.localParticipant.identity = Participant.Identity(grant.identity)
        room.localParticipant.name = grant.name
        room.state = Room.State.CONNECTED
        members.forEach { other ->
            room.joined(other.localParticipant, announce = false)
            other.joined(room.localParticipant, announce = true)
        }
        members += room
        joined[room] = session
    }

    fun leave(room: Room) {
        val session = joined.remove(room) ?: return
        val members = sessions.getValue(session)
        members -= room
        if (members.isEmpty()) sessions -= session
        members.forEach { it.left(room.localParticipant) }
    }

    fun others(room: Room): List<Room> = joined[room]?.let { session -> sessions.getValue(session).filter { it !== room } }.orEmpty()
}

/**
 * The claims of a LiveKit access token (a JWT) that admit a participant: `sub` (identity),
 * `name`, `video.room`, `video.roomJoin` and `exp`. The signature is not checked: the
 * server's secret is not known here.
 */
internal class AccessToken(val identity: String, val name: String?, val room: String) {
    companion object {
        fun parse(token: String): AccessToken {
            val parts = token.split('.')
            require(parts.size == 3) { "Not a LiveKit access token" }
            val claims = JSONObject(String(Base64.getUrlDecoder().decode(parts[1]), Charsets.UTF_8))
            val video = claims.optJSONObject("video")
            require(video != null && video.optBoolean("roomJoin")) { "The token does not grant joining a room" }
            val room = video.optString("room")
            val identity = claims.optString("sub")
            require(room.isNotEmpty() && identity.isNotEmpty()) { "The token names no room or no identity" }
            val expires = claims.optLong("exp")
            require(expires == 0L || expires * 1000 > System.currentTimeMillis()) { "The token has expired" }
            return AccessToken(identity, claims.optString("name").ifEmpty { null }, room)
        }
    }
}
