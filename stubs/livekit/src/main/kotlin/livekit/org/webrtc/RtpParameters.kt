// Stand-in for the WebRTC package of LiveKit's SDK, for running the app on a JVM.
package livekit.org.webrtc

class RtpParameters internal constructor(@JvmField val encodings: List<Encoding>) {
    class Encoding internal constructor(@JvmField var maxBitrateBps: Int?)

    internal fun copy() = RtpParameters(encodings.map { Encoding(it.maxBitrateBps) })
}
