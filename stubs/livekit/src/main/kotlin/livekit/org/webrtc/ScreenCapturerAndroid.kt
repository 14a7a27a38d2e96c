// Stand-in for the WebRTC package of LiveKit's SDK, for running the app on a JVM.
package livekit.org.webrtc

import android.media.projection.MediaProjection
import io.livekit.android.room.track.FrameSource

/** Captures nothing, so it never holds a media projection. */
class ScreenCapturerAndroid internal constructor(private val frames: FrameSource) : VideoCapturer {
    val mediaProjection: MediaProjection? get() = null

    override fun changeCaptureFormat(width: Int, height: Int, framerate: Int) = frames.format(width, height, framerate)
}
