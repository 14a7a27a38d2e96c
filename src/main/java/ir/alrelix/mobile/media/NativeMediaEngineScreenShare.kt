/*
 * Starts screen sharing in a connected room. It stops any earlier share, creates a screencast
 * track from the projection permission, starts capture under a foreground service and publishes
 * once a first frame arrives. A generation read from screenOperation ties each step and the
 * track's stop callback to this run. After each suspension, the run checks that it is still
 * current and the engine open. On failure the current run releases its track, and the finally
 * block withdraws a track left published by a superseded run.
 */
package ir.alrelix.mobile.media

import android.app.Notification
import android.content.Intent

import io.livekit.android.room.Room
import io.livekit.android.room.participant.VideoTrackPublishOptions
import io.livekit.android.room.track.Track

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal suspend fun NativeMediaEngine.runScreenShare(
    connection: CoroutineScope,
    permission: Intent?,
    foregroundService: Notification,
    stopped: () -> Unit
) {
    check(!closed && room.state == Room.State.CONNECTED) ; stopScreenShare()
    // The generation is captured before any suspension, so later checks detect a newer operation
    // that started meanwhile.
    val generation = screenOperation.revision; val operation = connection.coroutineContext[Job]
    this.room.screenShareTrackCaptureDefaults = screenOptions(mutablePublishing.value.screen)
    val track = room.localParticipant.createScreencastTrack(mediaProjectionPermissionResultData = requireNotNull(permission)) {
        this@runScreenShare.scope.launch { screenShareTrackStopped(generation, stopped) }
    }
    publishedScreen = track; screenOperation.track(operation)
    try {
        // The check sits between starting the foreground service and starting capture, so a
        // superseded or closed run fails before capturing.
        track.startForegroundService(7103, foregroundService); check(screenOperation.current(generation) && !closed); track.startCapture(); awaitFirstFrame(track)
        val options = VideoTrackPublishOptions(null, this@runScreenShare.room.screenShareTrackPublishDefaults)
        check(room.localParticipant.publishVideoTrack(track, options)); check(screenOperation.current(generation) && !closed)
        screenPublishing = true; updatePlaybackAudio(); refreshLocalTracks()
    } catch (e: Exception) {
        // Only a run that is still current tears down the shared screen state, which leaves a
        // newer run's track untouched.
        if (screenOperation.current(generation)) {
            screenOperation.finish(operation); screenOperation.stop(); releasePublishedScreen(); refreshLocalTracks()
        }
        throw e
    } finally {
        // A newer screen operation took over: withdraw this track if it is still published.
        screenOperation.finish(operation); if (!screenOperation.current(generation)) {
            if (room.localParticipant.getTrackPublication(Track.Source.SCREEN_SHARE)?.track === track) {
                runCatching { room.localParticipant.unpublishTrack(track) }
            }
        }
    }
}

/**
 * The screen capture's stop callback: the engine handles it on its own scope, for the operation
 * that created the track.
 */
internal fun handleTrack(engine: NativeMediaEngine, generation: Long, onStop: () -> Unit, track: Track) {
    engine.scope.launch { engine.screenShareTrackStopped(generation, onStop) }
}
