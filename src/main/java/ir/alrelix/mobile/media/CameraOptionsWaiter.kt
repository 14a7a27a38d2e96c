/*
 * Suspends until a local video track's options report the requested camera position, then returns
 * those options.
 */
package ir.alrelix.mobile.media

import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.util.flow
import kotlinx.coroutines.flow.first

/** Waits until the track's options report the requested camera position. */
private class CameraOptionsWaiter(
  private val track: LocalVideoTrack,
  private val position: CameraPosition,
) {
  /**
   * first stops collecting at the earliest matching options; if none ever match, the call stays
   * suspended until its coroutine is cancelled.
   */
  suspend fun run(): LocalVideoTrackOptions =
    track::options.flow.first { options -> options.position == position }
}
