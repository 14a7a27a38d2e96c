/*
 * Keeps the music, game and playlist state for one room scope and publishes it as a StateFlow
 * snapshot. bind derives that scope from the account, room snapshot and media grant, and resets
 * the snapshot whenever the scope changes. sync, command and removeTrack all exit early until a
 * scope exists, and each then talks to the server through ack or the HTTP api. A generation
 * counter, bumped only by bind, and a request counter, bumped by bind and by every sync, let a
 * suspended call see that it was overtaken and drop its result. The busy flag lets only one
 * command or removal run at a time.
 */
package ir.alrelix.mobile.data

import ir.alrelix.mobile.model.MusicPlaylist
import ir.alrelix.mobile.model.RoomActionScope
import ir.alrelix.mobile.model.RoomGame
import ir.alrelix.mobile.model.RoomMusic
import ir.alrelix.mobile.model.RoomMusicPermissions
import ir.alrelix.mobile.model.RoomSummary
import ir.alrelix.mobile.network.NativeApi

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONObject

class RoomActivitiesRepository(
    private val api: NativeApi,
    private val ack: suspend (String, RoomActionScope, JSONObject) -> JSONObject,
    private val clock: () -> Long,
) {
    // Bumped on rebinding / each sync so results from stale requests are discarded.
    private var generation = 0L
    /**
     * Sync ticket: a sync keeps its result only if no later sync or bind has moved this counter.
     */
    private var request = 0L
    /**
     * Kept from every bind, even when no scope results, so sync can reach the user id and token.
     */
    private var record: SessionRecord? = null
    private var room: RoomSummary? = null
    private val mutable = MutableStateFlow(RoomActivitiesSnapshot())
    val state: StateFlow<RoomActivitiesSnapshot> = mutable.asStateFlow()

    fun bind(account: SessionRecord?, room: RoomSnapshot, grant: RoomMediaGrant?) {
        // A scope exists only with an account, a connected room that is not joining, and a grant
        // whose roomId equals the current room's id.
        val next = account
            ?.takeIf { room.connected && !room.joining && room.current?.id == grant?.roomId }
            ?.let { owner -> grant?.let { RoomActionScope(owner.token, it.roomId, it.voiceSessionId) } }
        record = account
        this.room = room.current
        // An equal scope keeps the existing snapshot, but record and room are still refreshed
        // above; a different scope discards music, game, playlists, busy and error together.
        if (next == mutable.value.boundary) return
        generation++
        request++
        mutable.value = RoomActivitiesSnapshot(boundary = next)
    }

    fun music(value: JSONObject) {
        // Parse failures and other rooms are dropped; a missing current revision counts as 0, so
        // with revision 5 held, 5 replaces it and 4 is ignored.
        val boundary = mutable.value.boundary ?: return
        val next = runCatching { RoomMusic.parse(value, clock()) }.getOrNull() ?: return
        if (next.room == boundary.roomId && next.revision >= (mutable.value.music?.revision ?: 0L)) {
            mutable.value = mutable.value.copy(music = next)
        }
    }

    suspend fun sync(library: Boolean = false) {
        val boundary = mutable.value.boundary ?: return
        val account = record ?: return
        val expected = generation
        // The ticket is claimed before the first suspension, so a second sync started meanwhile
        // makes this one's later writes no-ops.
        val expectedRequest = request + 1
        request = expectedRequest
        mutable.value = mutable.value.copy(loading = true, error = null)
        try {
            val state = ack("music:sync", boundary, JSONObject())
            if (expected != generation || expectedRequest != request) return
            // Music is applied here, so it survives even if the game or playlist step below fails.
            music(state)
            val game = ack("room:game_sync", boundary, JSONObject())
            // Throws IllegalStateException, which ends in the generic error message below rather
            // than the server's text; a reply without a state object clears the game instead.
            if (!game.optBoolean("ok")) error((game.optString("error", "Game unavailable")))
            val parsedGame = game.optJSONObject("state")?.let { RoomGame.parse(it, account.userId) }
            var parsedPlaylists = mutable.value.playlists
            if (library) {
                val response = api.request("GET", "/api/rtu?roomId=${boundary.roomId}", account.token).requireSuccess()
                val playlists = response.getJSONArray("playlists")
                // More than 200 playlists throws and is reported as a failed refresh; without
                // library the old playlists stay.
                require(playlists.length() <= 200)
                parsedPlaylists = (0 until playlists.length()).map { MusicPlaylist.parse(playlists.getJSONObject(it)) }
            }
            if (expected != generation || expectedRequest != request) return
            mutable.value = mutable.value.copy(
                game = parsedGame,
                playlists = parsedPlaylists,
                loading = false,
            )
        } catch (failure: CancellationException) {
            if (expected == generation && expectedRequest == request) mutable.value = mutable.value.copy(loading = false)
            throw failure
        } catch (failure: Exception) {
            if (expected == generation && expectedRequest == request) {
                mutable.value = mutable.value.copy(loading = false, error = "Activities could not be refreshed. Try again.")
            }
        }
    }

    suspend fun command(event: String, payload: JSONObject = JSONObject()): Boolean {
        // An unknown event throws even when unbound.
        require(event in commands)
        val boundary = mutable.value.boundary ?: return false
        val expected = generation
        // A concurrent command returns false instead of waiting.
        if (mutable.value.busy) return false
        mutable.value = mutable.value.copy(busy = true, error = null)
        return try {
            // The payload is copied through its string form, so the caller's object is not handed
            // to ack.
            val response = ack(event, boundary, JSONObject(payload.toString()))
            if (expected != generation) return false
            // State from the reply is applied even when ok is false, but only for music and rtu
            // events.
            response.optJSONObject("state")?.let { if (event.startsWith("music:") || event.startsWith("rtu:")) music(it) }
            if (!response.optBoolean("ok")) {
                // A rejected music:ended is silent.
                if (event != "music:ended") {
                    mutable.value = mutable.value.copy(
                        error = response.optString("error", "Change not confirmed. Refresh the room activity.").take(200),
                    )
                }
                if (expected == generation) mutable.value = mutable.value.copy(busy = false)
                return false
            }
            // Refreshes without the library; true only if no bind happened during the whole
            // exchange, whatever sync itself reported.
            sync()
            expected == generation
        } catch (failure: CancellationException) {
            if (expected == generation) mutable.value = mutable.value.copy(busy = false)
            throw failure
        } catch (failure: Exception) {
            if (expected == generation) {
                mutable.value = mutable.value.copy(error = "Change not confirmed. Refresh before trying again.")
            }
            false
        } finally {
            if (expected == generation) mutable.value = mutable.value.copy(busy = false)
        }
    }

    suspend fun removeTrack(id: String): Boolean {
        val boundary = mutable.value.boundary ?: return false
        val account = record ?: return false
        val currentRoom = room ?: return false
        val currentMusic = mutable.value.music ?: return false
        if (mutable.value.busy) return false
        // Nothing is sent when RoomMusicPermissions.remove rejects the removal for this room, user
        // and music.
        if (!RoomMusicPermissions.remove(currentRoom, account.userId, currentMusic, id)) return false
        val expected = generation
        mutable.value = mutable.value.copy(busy = true, error = null)
        return try {
            val response = api.request("DELETE", "/api/rooms/${boundary.roomId}/music/$id", boundary.token, JSONObject(), false).requireSuccess()
            if (expected != generation) return false
            check(response.optBoolean("ok"))
            val authoritative = RoomMusic.parse(response.getJSONObject("state"), clock())
            // The server state must belong to this room and hold the id in neither custom tracks,
            // queue nor current track.
            check(authoritative.room == boundary.roomId && authoritative.customTracks.none { it.id == id } && authoritative.queue.none { it.id == id } && authoritative.track?.id != id)
            music(response.getJSONObject("state"))
            val applied = mutable.value.music
            // music may refuse an older revision, e.g. holding 9 and receiving 8, leaving the
            // track in place; that case also counts as unconfirmed.
            check(applied != null && applied.customTracks.none { it.id == id } && applied.queue.none { it.id == id } && applied.track?.id != id)
            true
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            if (expected == generation) mutable.value = mutable.value.copy(error = "Removal not confirmed. Refresh room tracks before trying again.")
            false
        } finally {
            // Also runs on cancellation, which is rethrown without an error message.
            if (expected == generation) mutable.value = mutable.value.copy(busy = false)
        }
    }

    companion object {
        /**
         * The only events command accepts.
         */
        val commands = setOf(
            "music:play", "music:pause", "music:resume", "music:seek", "music:skip",
            "music:shuffle", "music:style", "music:stop", "music:ended",
            "rtu:select", "rtu:deselect", "rtu:add_track",
            "room:game_create", "room:game_join", "room:game_leave", "room:game_close", "room:game_action",
        )
    }
}
