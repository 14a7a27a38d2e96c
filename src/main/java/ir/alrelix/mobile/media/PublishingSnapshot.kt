/*
 * Holds the camera and screen preferences with the device audio status and a revision number.
 */
package ir.alrelix.mobile.media

data class PublishingSnapshot(
    val camera: CameraPreference = CameraPreference(),
    val screen: ScreenPreference = ScreenPreference(),
    val audio: DeviceAudioStatus = DeviceAudioStatus.OFF,
    val revision: Long = 0,
)
