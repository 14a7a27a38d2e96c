// Stand-in for LiveKit's Android SDK, for running the app on a JVM.
package io.livekit.android.room.track

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import livekit.org.webrtc.CameraVideoCapturer
import livekit.org.webrtc.VideoFrame

/**
 * The capture of a stand-in camera or screen: while started, a frame without pixels at the
 * capture format, maxFps times a second, on one shared capture thread.
 */
internal class FrameSource(format: VideoCaptureParameter) {
    @Volatile
    var output: (VideoFrame) -> Unit = {}
    /** A camera's events: opening on start, the first frame, closed on stop. */
    var events: CameraVideoCapturer.CameraEventsHandler? = null
    @Volatile
    var deviceName: String? = null
    private var width = format.width
    private var height = format.height
    private var fps = format.maxFps
    private var task: ScheduledFuture<*>? = null
    private var first = false

    fun start() {
        synchronized(this) {
            if (task != null) return
            schedule()
        }
        events?.onCameraOpening(deviceName)
    }

    fun stop() {
        synchronized(this) {
            val running = task ?: return
            running.cancel(false)
            task = null
        }
        events?.onCameraClosed()
    }

    @Synchronized
    fun format(width: Int, height: Int, fps: Int) {
        this.width = width
        this.height = height
        this.fps = fps
        reopen()
    }

    /** A running capture starts again: the next frame is a first frame. */
    @Synchronized
    fun reopen() {
        val running = task ?: return
        running.cancel(false)
        schedule()
    }

    private fun schedule() {
        first = true
        val period = 1_000L / fps.coerceIn(1, 60)
        task = clock.scheduleAtFixedRate(::tick, period, period, TimeUnit.MILLISECONDS)
    }

    private fun tick() {
        val frame: VideoFrame
        val firstFrame: Boolean
        synchronized(this) {
            if (task == null) return
            frame = VideoFrame(width, height)
            firstFrame = first
            first = false
        }
        if (firstFrame) events?.onFirstFrameAvailable()
        output(frame)
    }

    private companion object {
        val clock = Executors.newSingleThreadScheduledExecutor { Thread(it, "stand-in capture").apply { isDaemon = true } }
    }
}
