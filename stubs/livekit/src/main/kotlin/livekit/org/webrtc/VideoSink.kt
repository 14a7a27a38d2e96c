// Stand-in for the WebRTC package of LiveKit's SDK, for running the app on a JVM.
package livekit.org.webrtc

/** Receives the frames of a video track. */
fun interface VideoSink {
    fun onFrame(frame: VideoFrame)
}
