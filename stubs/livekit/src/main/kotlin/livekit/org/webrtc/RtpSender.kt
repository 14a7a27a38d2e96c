// Stand-in for the WebRTC package of LiveKit's SDK, for running the app on a JVM.
package livekit.org.webrtc

/** Keeps the parameters it is given; each read returns a copy, as WebRTC's sender does. */
class RtpSender internal constructor(private var current: RtpParameters) {
    val parameters: RtpParameters get() = current.copy()

    fun setParameters(parameters: RtpParameters): Boolean {
        current = parameters.copy()
        return true
    }
}
