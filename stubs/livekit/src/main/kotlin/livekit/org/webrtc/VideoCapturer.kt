// Stand-in for the WebRTC package of LiveKit's SDK, for running the app on a JVM.
package livekit.org.webrtc

interface VideoCapturer {
    fun changeCaptureFormat(width: Int, height: Int, framerate: Int)
}
