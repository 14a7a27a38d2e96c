/*
 * Capture presets of width, height and frame rate. `parse` matches only the exact constant name
 * and otherwise returns null.
 */
package ir.alrelix.mobile.media

enum class CameraQuality(
    val width: Int,
    val height: Int,
    val fps: Int
) {
    ECONOMY(640, 360, 15),
    BALANCED(1280, 720, 30),
    DETAIL(1920, 1080, 30);

    companion object {
        fun parse(value: String?): CameraQuality? = entries.firstOrNull { it.name == value }
    }
}
