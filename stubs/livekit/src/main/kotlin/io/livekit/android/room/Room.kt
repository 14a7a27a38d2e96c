// Stand-in for LiveKit's Android SDK, for running the app on a JVM.
package io.livekit.android.room

import android.content.Context
import io.livekit.android.ConnectOptions
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.SurfaceViewRenderer
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.VideoCaptureParameter
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * A room on a LiveKit server. Here the server is [RoomDirectory]: the Rooms of this JVM that
 * joined the same URL and room name see each other as remote participants.
 */
class Room internal constructor(context: Context, options: RoomOptions) {
    enum class State { CONNECTED, DISCONNECTED }

    internal val appContext: Context = context.applicationContext
    @Volatile
    var state = State.DISCONNECTED
        internal set
    private val mutableEvents = MutableSharedFlow<RoomEvent>(extraBufferCapacity = Int.MAX_VALUE)
    val events: EventListenable<RoomEvent> = object : EventListenable<RoomEvent> {
        override val events: SharedFlow<RoomEvent> = mutableEvents.asSharedFlow()
    }
    val localParticipant = LocalParticipant(this)
    @Volatile
    var remoteParticipants: Map<Participant.Identity, RemoteParticipant> = emptyMap()
        private set
    var audioTrackCaptureDefaults = LocalAudioTrackOptions()
    var videoTrackCaptureDefaults = LocalVideoTrackOptions(position = CameraPosition.FRONT, captureParams = CAPTURE)
    var screenShareTrackCaptureDefaults = LocalVideoTrackOptions(isScreencast = true, captureParams = CAPTURE)
    internal val audioTrackPublishDefaults = options.audioTrackPublishDefaults
    val screenShareTrackPublishDefaults = options.screenShareTrackPublishDefaults
    /** Starts routing audio when the room connects, and stops when it disconnects. */
    val audioSwitchHandler = AudioSwitchHandler(appContext)
    internal var autoSubscribe = true
        private set
    private var microphoneMute = false
    private var released = false

    /** [token] is a LiveKit access token: see [AccessToken]. */
    suspend fun connect(url: String, token: String, options: ConnectOptions = ConnectOptions()) {
        // Nothing goes over the network. The URL serves only as half of RoomDirectory's session
        // key, while LiveKit's Room connects to the server at that URL.
        val grant = AccessToken.parse(token)
        synchronized(RoomDirectory) {
            check(!released && state == State.DISCONNECTED) { if (released) "The room is released" else "The room is connected" }
            autoSubscribe = options.autoSubscribe
            RoomDirectory.join(this, url, grant)
        }
        audioSwitchHandler.start()
    }

    fun disconnect() = close(DisconnectReason.CLIENT_INITIATED)

    /**
     * Frees no native resources, unlike LiveKit's release. It only disconnects and marks the room,
     * so a later connect fails.
     */
    fun release() {
        disconnect()
        released = true
    }

    /** Silences the microphone without muting its publication. Nothing is captured here anyway. */
    fun setMicrophoneMute(mute: Boolean) {
        microphoneMute = mute
    }

    /**
     * The renderer's init does nothing here, while LiveKit's Room initializes the view with its
     * EGL context.
     */
    fun initVideoRenderer(viewRenderer: SurfaceViewRenderer) = viewRenderer.init()

    fun initVideoRenderer(viewRenderer: TextureViewRenderer) = viewRenderer.init()

    internal fun close(reason: DisconnectReason) {
        synchronized(RoomDirectory) {
            if (state == State.DISCONNECTED) return
            RoomDirectory.leave(this)
            localParticipant.unpublishAll()
            remoteParticipants.values.forEach { it.drop() }
            remoteParticipants = emptyMap()
            state = State.DISCONNECTED
            emit(RoomEvent.Disconnected(reason))
        }
        audioSwitchHandler.stop()
    }

    internal fun emit(event: RoomEvent) {
        mutableEvents.tryEmit(event)
    }

    // What this room hears of the other members of its session, under RoomDirectory's lock.

    internal fun joined(member: LocalParticipant, announce: Boolean) {
        val participant = RemoteParticipant(this, member)
        remoteParticipants = remoteParticipants + (member.identity!! to participant)
        if (announce) emit(RoomEvent.ParticipantConnected(participant))
        member.trackPublications.values.forEach { published(member, it as LocalTrackPublication, announce) }
    }

    internal fun left(member: LocalParticipant) {
        val participant = remote(member) ?: return
        participant.trackPublications.values.forEach { unpublished(member, (it as RemoteTrackPublication).origin) }
        remoteParticipants = remoteParticipants - member.identity!!
        emit(RoomEvent.ParticipantDisconnected(participant))
    }

    internal fun published(member: LocalParticipant, origin: LocalTrackPublication, announce: Boolean = true) {
        val participant = remote(member) ?: return
        val publication = participant.add(origin)
        if (announce) emit(RoomEvent.TrackPublished(publication, participant))
        if (autoSubscribe) publication.setSubscribed(true)
    }

    internal fun unpublished(member: LocalParticipant, origin: LocalTrackPublication) {
        val participant = remote(member) ?: return
        val publication = participant.remove(origin.sid) ?: return
        publication.unsubscribe()
        emit(RoomEvent.TrackUnpublished(publication, participant))
    }

    internal fun muted(member: LocalParticipant, origin: LocalTrackPublication) {
        val participant = remote(member) ?: return
        val publication = participant.trackPublications[origin.sid] ?: return
        emit(if (origin.muted) RoomEvent.TrackMuted(publication, participant) else RoomEvent.TrackUnmuted(publication, participant))
    }

    internal fun received(member: LocalParticipant, data: ByteArray, topic: String?) {
        emit(RoomEvent.DataReceived(data, remote(member), topic))
    }

    private fun remote(member: LocalParticipant) = remoteParticipants.values.firstOrNull { it.origin === member }

    private companion object {
        val CAPTURE = VideoCaptureParameter(1280, 720, 30)
    }
}
