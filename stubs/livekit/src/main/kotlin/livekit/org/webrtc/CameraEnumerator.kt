// Stand-in for the WebRTC package of LiveKit's SDK, for running the app on a JVM.
package livekit.org.webrtc

interface CameraEnumerator {
    val deviceNames: Array<String>
    fun isFrontFacing(deviceName: String): Boolean
    fun isBackFacing(deviceName: String): Boolean
}
