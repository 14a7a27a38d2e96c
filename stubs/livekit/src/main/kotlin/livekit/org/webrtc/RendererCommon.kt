// Stand-in for the WebRTC package of LiveKit's SDK, for running the app on a JVM.
package livekit.org.webrtc

class RendererCommon private constructor() {
    enum class ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL }
}
