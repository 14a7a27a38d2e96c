/*
 * Turns the video tracks in the active media engine's room into a LiveVideoSnapshot state, and
 * tells the engine which video to focus, whether to watch videos and whose screen audio to play.
 * The init collector follows the active engine, the media grant and the account token. When the
 * engine instance changes, it undoes the old engine's focus, screen audio and watch, then starts a
 * collector that calls refresh on every video change. open ties the view to the current token and
 * voice session id, and a change in either closes it. Each path except pictureInPicture ends in
 * updateSubscription.
 */
package ir.alrelix.mobile

import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack

import ir.alrelix.mobile.media.NativeMediaEngine

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

internal class LiveVideoSession(private val app: NativeApplication) {
    private val mutable = MutableStateFlow(LiveVideoSnapshot())
    val state: StateFlow<LiveVideoSnapshot> = mutable.asStateFlow()
    private var engine: NativeMediaEngine? = null
    /**
     * Token and voice session id the open view belongs to, or null while it is closed.
     */
    private var boundary: Pair<String, String>? = null
    private var tracks: Job? = null
    private var ended: Job? = null
    /**
     * Last value passed to watchVideos, so watchVideos is called only when that value flips.
     */
    private var subscribed = false
    /**
     * Fixed identity key passed to watchVideos on whichever engine is current.
     */
    private val subscription = Any()
    /**
     * Owners currently showing the view; videos are watched only while at least one is present and
     * the view is active.
     */
    private val visible = linkedSetOf<Any>()

    init {
        app.scope.launch {
            combine(app.activeMedia, app.mediaGrant, app.account.state) { engine, grant, account ->
                Triple(engine, grant, account.session?.token)
            }.collect { (media, grant, token) ->
                // A new account session or voice session invalidates the open view.
                if (boundary != null && (token != boundary?.first || grant?.voiceSessionId != boundary?.second)) close()
                // Identity comparison, so this runs only when a different engine instance arrives,
                // not on every grant or token emission.
                if (engine !== media) {
                    engine?.watchVideos(subscription, false)
                    engine?.focusVideo(null)
                    engine?.screenAudio(null, true)
                    tracks?.cancel()
                    subscribed = false
                    engine = media
                    media?.let { source ->
                        tracks = app.scope.launch {
                            combine(source.localVideos, source.remoteVideos, source.videoChanges) { _, _, _ -> Unit }
                                .collect { refresh() }
                        }
                    }
                }
                refresh()
            }
        }
    }
    /**
     * Returns without change when there is no session token or no media grant.
     */
    fun open() {
        val token = app.account.state.value.session?.token ?: return
        val media = app.mediaGrant.value ?: return
        val nextBoundary = token to media.voiceSessionId
        // The snapshot is reset only when the boundary differs, so reopening within the same
        // session keeps the previous selection.
        if (boundary != nextBoundary) mutable.value = LiveVideoSnapshot()
        boundary = nextBoundary
        mutable.value = mutable.value.copy(active = true)
        refresh()
    }
    fun close() {
        ended?.cancel()
        ended = null
        boundary = null
        mutable.value = LiveVideoSnapshot()
        updateSubscription()
    }
    fun select(id: String) {
        // Ids that are not among the current entries are ignored.
        if (state.value.entries.none { it.id == id }) return
        mutable.value = state.value.copy(selected = id, retry = state.value.retry + 1)
        updateSubscription()
    }
    fun toggleAudio() {
        // Does nothing unless the current entry allows stream audio control.
        if (state.value.current?.streamAudio != true) return
        mutable.value = state.value.copy(muted = !state.value.muted)
        updateSubscription()
    }
    /**
     * Clearing takes effect only for the owner that last set it, so a stale owner cannot drop
     * another owner's picture-in-picture.
     */
    fun pictureInPicture(owner: Any, value: Boolean) {
        mutable.value = when {
            value -> state.value.copy(pipOwner = owner)
            state.value.pipOwner === owner -> state.value.copy(pipOwner = null)
            else -> state.value
        }
    }
    fun visible(owner: Any, value: Boolean) {
        if (value) visible += owner else visible -= owner
        updateSubscription()
    }
    private fun refresh() {
        val nextEngine = engine
        // Entries stay empty when there is no engine or the view is inactive.
        val entries = if (nextEngine == null || !state.value.active) emptyList() else {
            val participants = nextEngine.room.remoteParticipants.values.toList() + nextEngine.room.localParticipant
            participants.flatMap { participant ->
                val local = participant === nextEngine.room.localParticipant
                // Each id joins the identity, or the publication sid when there is no identity,
                // with the source. Own screen shares and own paused videos are dropped, and the
                // list is sorted with screen shares first, then by name, then by id.
                participant.trackPublications.values.filter { it.kind == Track.Kind.VIDEO }.map { publication ->
                    LiveVideoEntry("${participant.identity?.value ?: publication.sid}:${publication.source}", publication.sid,
                        when {
                            // Other participants are named from the current room's roster, then
                            // from a non-blank participant name, then with the fixed fallback.
                            local -> "You"
                            else -> app.rooms.state.value.current?.participants?.firstOrNull { it.id == participant.identity?.value }?.name
                                ?: participant.name?.takeUnless { it.isBlank() } ?: "Participant"
                        }, publication.source == Track.Source.SCREEN_SHARE, local, participant.identity?.value, publication.muted,
                        (publication.track as? VideoTrack)?.takeUnless { publication.muted },
                        LiveVideoPolicy.streamAudioControl(publication.source == Track.Source.SCREEN_SHARE, local,
                            participant.getTrackPublication(Track.Source.SCREEN_SHARE_AUDIO) != null))
                }.filterNot { it.local && (it.screen || it.paused) }
            }.sortedWith(compareBy({ !it.screen }, { it.name }, { it.id }))
        }
        // Any pending close timer is cancelled once video reappears; the timer starts only when an
        // active view drops from some entries to none.
        if (entries.isNotEmpty()) {
            ended?.cancel()
            ended = null
        } else if (state.value.active && state.value.entries.isNotEmpty() && ended == null) {
            // Close the view if the room stays connected without any video for a while.
            ended = app.scope.launch {
                delay(3_000)
                // Rechecks after the delay, so a reconnecting room or returning video keeps the
                // view open.
                if (engine?.room?.state == Room.State.CONNECTED && state.value.entries.isEmpty()) close()
                ended = null
            }
        }
        // Unpaused entries are preferred, with all entries as the fallback.
        val candidates = entries.filter { !it.paused }.ifEmpty { entries }
        // A selection that is still present is kept. With no entries the old selection is held, so
        // it can come back. Otherwise the policy picks from the candidates.
        val selected = if (state.value.selected in entries.map { it.id }) state.value.selected else if (entries.isEmpty()) {
            state.value.selected
        } else {
            LiveVideoPolicy.selected(null, candidates.map { it.id to it.screen })
        }
        mutable.value = state.value.copy(entries = entries, selected = selected,
            selfMirror = nextEngine?.publishing?.value?.camera?.mirrorSelfView() ?: true)
        updateSubscription()
    }
    private fun updateSubscription() {
        val current = state.value
        val next = current.active && visible.isNotEmpty()
        val selected = current.current
        engine?.focusVideo(if (current.active) (current.current?.publication ?: "") else null)
        // Screen audio goes only to a selected, unpaused screen share while the view is active and
        // visible.
        engine?.screenAudio(if (next && selected?.screen == true && !selected.paused) selected.identity else null, current.muted)
        if (subscribed == next) return
        subscribed = next
        engine?.watchVideos(subscription, next)
    }
}
