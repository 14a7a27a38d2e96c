// Stand-in for LiveKit's Android SDK, for running the app on a JVM.
package io.livekit.android.room.track

import android.app.Notification
import io.livekit.android.room.track.video.CameraCapturerWithSize
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.flow.MutableStateFlow
import livekit.org.webrtc.ScreenCapturerAndroid
import livekit.org.webrtc.VideoCapturer
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink

abstract class VideoTrack internal constructor() : Track(Kind.VIDEO) {
    private val sinks = CopyOnWriteArraySet<VideoSink>()

    fun addRenderer(renderer: VideoSink) {
        sinks += renderer
    }

    fun removeRenderer(renderer: VideoSink) {
        sinks -= renderer
    }

    internal fun deliver(frame: VideoFrame) = sinks.forEach { it.onFrame(frame) }
}

/** Between [startCapture] and [stop], its sinks get blank frames at the capture format. */
open class LocalVideoTrack internal constructor(
    val capturer: VideoCapturer,
    private val frames: FrameSource,
    options: LocalVideoTrackOptions,
) : VideoTrack() {
    internal val optionsFlow = MutableStateFlow(options)
    var options: LocalVideoTrackOptions
        get() = optionsFlow.value
        set(value) {
            optionsFlow.value = value
        }
    @Volatile
    private var disposed = false

    init {
        frames.output = ::deliver
    }

    fun startCapture() {
        check(!disposed) { "The track is disposed" }
        (capturer as? ScreenCapturerAndroid)?.startCapture()
        frames.start()
    }

    fun stop() {
        frames.stop()
        (capturer as? ScreenCapturerAndroid)?.stopCapture()
    }

    fun dispose() {
        disposed = true
        stop()
    }

    /** Reopens on the camera at [position]; the options change once it is open. No such camera: no change. */
    fun switchCamera(position: CameraPosition) {
        val camera = capturer as? CameraCapturerWithSize ?: return
        if (camera.switchTo(position)) options = options.copy(position = position)
    }
}

class LocalScreencastVideoTrack internal constructor(
    capturer: VideoCapturer,
    frames: FrameSource,
    options: LocalVideoTrackOptions,
) : LocalVideoTrack(capturer, frames, options) {
    /** Android captures a screen only inside a foreground service; nothing is captured here, so none is started. */
    suspend fun startForegroundService(notificationId: Int?, notification: Notification?) = Unit
}

/** Another member's video: the publisher's frames, while its publication is enabled. */
internal class RemoteVideoTrack(private val source: VideoTrack, private val publication: RemoteTrackPublication) : VideoTrack() {
    private val relay = VideoSink { frame -> if (publication.enabled) deliver(frame) }

    init {
        source.addRenderer(relay)
    }

    fun detach() = source.removeRenderer(relay)
}
