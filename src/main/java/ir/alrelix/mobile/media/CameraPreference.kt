/*
 * Camera facing, mirroring and quality choice; only a front camera's self-view is mirrored.
 */
package ir.alrelix.mobile.media

data class CameraPreference(
    val front: Boolean = true,
    val mirror: Boolean = true,
    val quality: CameraQuality = CameraQuality.BALANCED
) {
    fun mirrorSelfView(): Boolean = front && mirror
}
