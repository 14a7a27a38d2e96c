// Stand-in for LiveKit's Android SDK, for running the app on a JVM.
package io.livekit.android.renderer

import android.content.Context
import android.view.SurfaceView
import android.view.TextureView
import livekit.org.webrtc.RendererCommon
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink

/** A plain view that takes a track's frames and draws nothing. */
class SurfaceViewRenderer(context: Context) : SurfaceView(context), VideoSink {
    private var initialized = false
    private var mirror = false
    private var scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT

    internal fun init() {
        initialized = true
    }

    fun setMirror(mirror: Boolean) {
        this.mirror = mirror
    }

    fun setScalingType(scalingType: RendererCommon.ScalingType) {
        this.scalingType = scalingType
    }

    fun release() {
        initialized = false
    }

    override fun onFrame(frame: VideoFrame) = Unit
}

/** A plain view that takes a track's frames and draws nothing. */
class TextureViewRenderer(context: Context) : TextureView(context), VideoSink {
    private var initialized = false
    private var mirror = false
    private var scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT

    internal fun init() {
        initialized = true
    }

    fun setMirror(mirror: Boolean) {
        this.mirror = mirror
    }

    fun setScalingType(scalingType: RendererCommon.ScalingType) {
        this.scalingType = scalingType
    }

    fun release() {
        initialized = false
    }

    override fun onFrame(frame: VideoFrame) = Unit
}
