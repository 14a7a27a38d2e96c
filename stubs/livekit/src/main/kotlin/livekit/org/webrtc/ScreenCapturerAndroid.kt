// Stand-in for the WebRTC package of LiveKit's SDK, for running the app on a JVM.
package livekit.org.webrtc

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import io.livekit.android.room.track.FrameSource

/**
 * Captures nothing, but holds the media projection the consent's result data grants from the
 * start of the capture to its end, as the real capturer does; [onStop] hears when the system ends
 * the projection.
 */
class ScreenCapturerAndroid internal constructor(
    private val frames: FrameSource,
    private val context: Context,
    private val permissionData: Intent,
    private val onStop: () -> Unit,
) : VideoCapturer {
    @Volatile
    var mediaProjection: MediaProjection? = null
        private set

    private val callback = object : MediaProjection.Callback() {
        override fun onStop() = this@ScreenCapturerAndroid.onStop()
    }

    override fun changeCaptureFormat(width: Int, height: Int, framerate: Int) = frames.format(width, height, framerate)

    internal fun startCapture() {
        if (mediaProjection != null) return
        val manager = checkNotNull(context.getSystemService(MediaProjectionManager::class.java))
        val projection = checkNotNull(manager.getMediaProjection(Activity.RESULT_OK, permissionData)) {
            "The permission data grants no media projection"
        }
        projection.registerCallback(callback, null)
        mediaProjection = projection
    }

    internal fun stopCapture() {
        val projection = mediaProjection ?: return
        mediaProjection = null
        // The capture's own end is no stop by the system.
        projection.unregisterCallback(callback)
        projection.stop()
    }
}
