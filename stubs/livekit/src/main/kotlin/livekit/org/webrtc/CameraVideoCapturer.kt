// Stand-in for the WebRTC package of LiveKit's SDK, for running the app on a JVM.
package livekit.org.webrtc

interface CameraVideoCapturer : VideoCapturer {
    interface CameraEventsHandler {
        fun onCameraError(errorDescription: String?)
        fun onCameraDisconnected()
        fun onCameraFreezed(errorDescription: String?)
        fun onCameraOpening(cameraName: String?)
        fun onFirstFrameAvailable()
        fun onCameraClosed()
    }
}
