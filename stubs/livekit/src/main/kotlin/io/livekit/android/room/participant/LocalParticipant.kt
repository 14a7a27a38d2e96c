// Stand-in for LiveKit's Android SDK, for running the app on a JVM.
package io.livekit.android.room.participant

import android.content.Intent
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.RoomDirectory
import io.livekit.android.room.track.FrameSource
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalScreencastVideoTrack
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.video.CameraCapturerUtils
import io.livekit.android.room.track.video.CameraCapturerWithSize
import io.livekit.android.room.track.video.find
import livekit.org.webrtc.ScreenCapturerAndroid

class LocalParticipant internal constructor(room: Room) : Participant(room) {
    override fun getTrackPublication(source: Track.Source): LocalTrackPublication? =
        super.getTrackPublication(source) as LocalTrackPublication?

    /**
     * Publishes a microphone track on the first enable; later changes mute and unmute its
     * publication. False while the room is not connected.
     */
    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean = synchronized(RoomDirectory) {
        if (room.state != Room.State.CONNECTED) return false
        val publication = getTrackPublication(Track.Source.MICROPHONE)
        when {
            publication == null -> if (enabled) publish(LocalAudioTrack(room.audioTrackCaptureDefaults), Track.Source.MICROPHONE)
            publication.muted == enabled -> mute(publication, !enabled)
        }
        true
    }

    /** A camera track for the camera at [LocalVideoTrackOptions.position]; fails when the device has none there. */
    fun createVideoTrack(options: LocalVideoTrackOptions): LocalVideoTrack {
        val cameras = CameraCapturerUtils.createCameraEnumerator(room.appContext)
        val position = requireNotNull(options.position) { "A camera track needs a position" }
        val deviceName = checkNotNull(cameras.find(position)) { "The device has no $position camera" }
        val frames = FrameSource(options.captureParams)
        return LocalVideoTrack(CameraCapturerWithSize(frames, cameras, deviceName), frames, options)
    }

    /**
     * A screen track with the room's screen share capture defaults. Its capture starts the media
     * projection the permission data grants, and [onStop] hears when the system ends it.
     */
    fun createScreencastTrack(mediaProjectionPermissionResultData: Intent, onStop: (Track) -> Unit): LocalScreencastVideoTrack {
        val options = room.screenShareTrackCaptureDefaults
        val frames = FrameSource(options.captureParams)
        lateinit var track: LocalScreencastVideoTrack
        track = LocalScreencastVideoTrack(ScreenCapturerAndroid(frames, room.appContext, mediaProjectionPermissionResultData) { onStop(track) }, frames, options)
        return track
    }

    /** False while the room is not connected or when the track is already published. */
    suspend fun publishVideoTrack(track: LocalVideoTrack, options: VideoTrackPublishOptions? = null): Boolean =
        synchronized(RoomDirectory) {
            if (room.state != Room.State.CONNECTED || trackPublications.values.any { it.track === track }) return false
            publish(track, if (track.options.isScreencast) Track.Source.SCREEN_SHARE else Track.Source.CAMERA)
            true
        }

    fun unpublishTrack(track: Track) {
        synchronized(RoomDirectory) {
            val publication = trackPublications.values.firstOrNull { it.track === track } as LocalTrackPublication? ?: return
            trackPublications = trackPublications - publication.sid
            (track as? LocalAudioTrack)?.sender = null
            room.emit(RoomEvent.TrackUnpublished(publication, this))
            RoomDirectory.others(room).forEach { it.unpublished(this, publication) }
        }
    }

    /** Sends [data] to every other participant of the room. */
    suspend fun publishData(data: ByteArray, topic: String? = null): Result<Unit> = synchronized(RoomDirectory) {
        if (room.state != Room.State.CONNECTED) return Result.failure(IllegalStateException("The room is not connected"))
        RoomDirectory.others(room).forEach { it.received(this, data.copyOf(), topic) }
        Result.success(Unit)
    }

    private fun publish(track: Track, source: Track.Source) {
        val publication = LocalTrackPublication(RoomDirectory.sid("TR_"), source, track)
        trackPublications = trackPublications + (publication.sid to publication)
        (track as? LocalAudioTrack)?.publishedWith(room.audioTrackPublishDefaults)
        room.emit(RoomEvent.TrackPublished(publication, this))
        RoomDirectory.others(room).forEach { it.published(this, publication) }
    }

    private fun mute(publication: LocalTrackPublication, muted: Boolean) {
        publication.muted = muted
        room.emit(if (muted) RoomEvent.TrackMuted(publication, this) else RoomEvent.TrackUnmuted(publication, this))
        RoomDirectory.others(room).forEach { it.muted(this, publication) }
    }

    /** On disconnect: the others see the whole participant leave. */
    internal fun unpublishAll() {
        trackPublications.values.forEach { (it.track as? LocalAudioTrack)?.sender = null }
        trackPublications = emptyMap()
    }
}
