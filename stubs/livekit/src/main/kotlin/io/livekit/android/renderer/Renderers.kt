// Stand-in for LiveKit's Android SDK, for running the app on a JVM.
package io.livekit.android.renderer

import android.content.Context
import android.view.SurfaceView
import android.view.TextureView
import livekit.org.webrtc.RendererCommon
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink

/** A plain view that takes a track's frames and draws nothing, so its settings change nothing. */
class SurfaceViewRenderer(context: Context) : SurfaceView(context), VideoSink {
    internal fun init() = Unit

    fun setMirror(mirror: Boolean) = Unit

    fun setScalingType(scalingType: RendererCommon.ScalingType) = Unit

    fun release() = Unit

    override fun onFrame(frame: VideoFrame) = Unit
}

/** A plain view that takes a track's frames and draws nothing, so its settings change nothing. */
class TextureViewRenderer(context: Context) : TextureView(context), VideoSink {
    internal fun init() = Unit

    fun setMirror(mirror: Boolean) = Unit

    fun setScalingType(scalingType: RendererCommon.ScalingType) = Unit

    fun release() = Unit

    override fun onFrame(frame: VideoFrame) = Unit
}
