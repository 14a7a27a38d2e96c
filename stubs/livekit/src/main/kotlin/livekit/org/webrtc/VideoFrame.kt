// Stand-in for the WebRTC package of LiveKit's SDK, for running the app on a JVM.
package livekit.org.webrtc

/** A frame without pixels: nothing is captured, only its size travels. */
class VideoFrame internal constructor(val rotatedWidth: Int, val rotatedHeight: Int)
