/*
 * Runs one custom-audio upload for a room as a small state machine, published through a StateFlow
 * snapshot. beginPick marks picking. picked launches preparation of the chosen source. upload
 * sends the prepared media and checks the server reply before handing the room state to accepted.
 * Each background run captures a ticket from generation plus the bound scope, and it writes state
 * only while owns still matches both, so clear, bind and cancel leave older runs unable to write.
 * Prepared media is handed to discard when it is replaced, rejected, cleared or confirmed.
 */
package ir.alrelix.mobile.data

import ir.alrelix.mobile.model.MusicTrack
import ir.alrelix.mobile.model.PostMediaSource
import ir.alrelix.mobile.model.PreparedPostMedia
import ir.alrelix.mobile.model.RoomActionScope
import ir.alrelix.mobile.model.RoomMusic
import ir.alrelix.mobile.model.RoomMusicUpload
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class RoomMusicUploadRepository(
    private val scope: CoroutineScope,
    internal val prepare: suspend (PostMediaSource, Long, () -> Boolean, (Long) -> Unit) -> PreparedPostMedia,
    internal val discard: (PreparedPostMedia) -> Unit,
    internal val send: suspend (
        roomId: String,
        token: String,
        media: PreparedPostMedia,
        authoritative: () -> Boolean,
        progress: (Long) -> Unit
    ) -> JSONObject,
    internal val accepted: (JSONObject) -> Unit
) {
    internal val mutable = MutableStateFlow(RoomMusicUploadSnapshot())
    val state: StateFlow<RoomMusicUploadSnapshot> = mutable.asStateFlow()
    /**
     * Holds only the most recently launched coroutine, which is the only one cancel and clear can
     * stop.
     */
    private var job: Job? = null
    @Volatile
    private var boundary: RoomActionScope? = null
    private var userId: String? = null
    @Volatile
    private var generation = 0L

    /**
     * Rebinding to the same scope and actor does nothing; any change clears everything first, so
     * work started for the previous room or user cannot write into the new one.
     */
    fun bind(next: RoomActionScope?, actor: String?) {
        if (next == boundary && actor == userId) return
        clear()
        boundary = next
        userId = actor
    }

    internal fun owns(ticket: Long, owner: RoomActionScope?) = ticket == generation && boundary == owner

    /**
     * Refuses while unbound, while any step is busy, or once an upload has been attempted, so each
     * snapshot allows at most one upload attempt until clear resets it.
     */
    fun beginPick(): Boolean {
        val current = mutable.value
        if (boundary == null || current.picking || current.preparing ||
            current.uploading || current.attempted
        ) return false
        mutable.value = current.copy(picking = true, error = null)
        return true
    }

    fun pickerFailed() {
        if (mutable.value.picking) mutable.value = mutable.value.copy(
            picking = false,
            error = "The audio picker is unavailable. Try another document provider."
        )
    }

    /**
     * A null source means the picker was dismissed, so picking ends without an error. For example,
     * if generation is 4, this run takes ticket 5; a later clear makes it 6, and every owns check
     * against 5 then fails.
     */
    fun picked(source: PostMediaSource?) {
        val current = mutable.value
        val owner = boundary ?: return
        if (!current.picking) return
        mutable.value = current.copy(picking = false)
        if (source == null) return
        val ticket = ++generation
        mutable.value = mutable.value.copy(preparing = true, bytes = 0L, error = null)
        job = scope.launch {
            var prepared: PreparedPostMedia? = null
            // Set once the prepared media is held by the snapshot and must not be discarded here
            var kept = false
            try {
                // Size limit for custom audio: 167 MB
                prepared = prepare(source, 175_112_192L, { owns(ticket, owner) }) { progress ->
                    mutable.update { state ->
                        if (owns(ticket, owner)) state.copy(bytes = progress) else state
                    }
                }
                // Checks cancellation and ownership again after the suspension, because clear or a
                // newer pick may have run while prepare was working.
                coroutineContext.ensureActive()
                if (!owns(ticket, owner)) return@launch
                RoomMusicUpload.validate(prepared)
                // The fresh snapshot drops old flags and errors. The earlier media captured in
                // current is discarded only after validation passes, so a rejected file leaves it
                // selected.
                mutable.value = RoomMusicUploadSnapshot(media = prepared)
                kept = true
                current.media?.let(discard)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // The error state is built from the state before picking, so earlier media stays
                // selected next to the message.
                if (owns(ticket, owner)) mutable.value = current.copy(
                    picking = false,
                    preparing = false,
                    error = "Audio could not be prepared. Choose MP3, M4A, WAV, OGG or FLAC, up to 167 MB."
                )
            } finally {
                // Releases media that was prepared but never stored, whether ownership was lost or
                // validation threw.
                if (!kept) prepared?.let(discard)
                if (owns(ticket, owner)) mutable.value = mutable.value.copy(preparing = false)
            }
        }
    }

    /**
     * Needs a bound scope, prepared media and an actor. attempted is set before sending, so no
     * later call can resend, even after a failure.
     */
    fun upload() {
        val current = mutable.value
        val owner = boundary ?: return
        val prepared = current.media ?: return
        val actor = userId ?: return
        if (current.picking || current.preparing || current.uploading ||
            current.attempted
        ) return
        val ticket = ++generation
        mutable.value = current.copy(
            uploading = true,
            bytes = 0L,
            attempted = true,
            error = null
        )
        job = scope.launch {
            try {
                val response = send(owner.roomId!!, owner.token, prepared, { owns(ticket, owner) }) { progress ->
                    mutable.update { state ->
                        if (owns(ticket, owner)) state.copy(bytes = progress) else state
                    }
                }
                coroutineContext.ensureActive()
                if (!owns(ticket, owner)) return@launch
                val track = MusicTrack.parse(response.getJSONObject("track"))
                val state = response.getJSONObject("state")
                // The reply counts only when the track is custom, was uploaded by the bound actor,
                // and appears among this room's custom tracks. Any mismatch throws
                // IllegalArgumentException, and the generic catch turns it into the interrupted
                // error.
                require(
                    track.uploadedById == actor &&
                        track.source == "custom" &&
                        state.getString("roomId") == owner.roomId &&
                        RoomMusic.parse(state, 0L).customTracks.any { it.id == track.id }
                )
                accepted(state)
                mutable.value = RoomMusicUploadSnapshot(confirmed = true, attempted = true)
                discard(prepared)
            } catch (error: CancellationException) {
                // After a cancellation or a failure the server outcome is unknown, so the message
                // warns that the track may already exist.
                if (owns(ticket, owner)) interrupted()
                throw error
            } catch (_: Exception) {
                if (owns(ticket, owner)) interrupted()
            } finally {
                if (owns(ticket, owner)) mutable.value = mutable.value.copy(uploading = false)
            }
        }
    }

    internal fun interrupted() {
        mutable.value = mutable.value.copy(
            uploading = false,
            error = "Upload not confirmed. Check room tracks before adding this audio again; it may already be there."
        )
    }

    /**
     * An upload is cancelled and marked interrupted without bumping generation, so its coroutine
     * still clears uploading when it ends. A pick or preparation is made stale by the bump, and
     * the state returns to what it was before, keeping any earlier media.
     */
    fun cancel() {
        val current = mutable.value
        if (current.uploading) {
            job?.cancel()
            interrupted()
            return
        }
        if (!current.picking && !current.preparing) return
        ++generation
        job?.cancel()
        mutable.value = current.copy(
            picking = false,
            preparing = false,
            bytes = 0L,
            error = null
        )
    }

    /**
     * Sets attempted, so beginPick and upload stay refused until clear.
     */
    fun lostAttempt() {
        mutable.value = RoomMusicUploadSnapshot(
            attempted = true,
            error = "Android closed this upload. Check room tracks before adding the audio again."
        )
    }

    /**
     * Bumps generation before cancelling so running coroutines stop writing, then discards any
     * held media before resetting the snapshot.
     */
    fun clear() {
        ++generation
        job?.cancel()
        job = null
        mutable.value.media?.let(discard)
        mutable.value = RoomMusicUploadSnapshot()
    }
}
