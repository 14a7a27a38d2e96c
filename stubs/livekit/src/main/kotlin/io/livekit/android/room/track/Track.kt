// Stand-in for LiveKit's Android SDK, for running the app on a JVM.
package io.livekit.android.room.track

abstract class Track internal constructor(internal val kind: Kind) {
    enum class Kind { AUDIO, VIDEO }

    /**
     * Unlike LiveKit's Track.Source, this has no UNKNOWN value.
     */
    enum class Source { CAMERA, MICROPHONE, SCREEN_SHARE, SCREEN_SHARE_AUDIO }

    data class Dimensions(val width: Int, val height: Int)
}

enum class CameraPosition { FRONT, BACK }

data class VideoCaptureParameter(
    val width: Int,
    val height: Int,
    val maxFps: Int,
    val adaptOutputToDimensions: Boolean = true,
)

data class VideoEncoding(val maxBitrate: Int, val maxFps: Int)

data class LocalVideoTrackOptions(
    val isScreencast: Boolean = false,
    val position: CameraPosition? = null,
    val captureParams: VideoCaptureParameter,
)

data class LocalAudioTrackOptions(
    val noiseSuppression: Boolean = true,
    val echoCancellation: Boolean = true,
    val autoGainControl: Boolean = true,
)
