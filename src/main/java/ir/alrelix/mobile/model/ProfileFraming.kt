/*
 * Describes where a banner image is framed, as percentage focus coordinates and a zoom factor.
 * from reads it leniently from JSON, json writes it back, and frame turns it into a scale and
 * offsets for a given box.
 */
package ir.alrelix.mobile.model

import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

data class ProfileFraming(
    val x: Double = 50.0,
    val y: Double = 50.0,
    val zoom: Double = 1.0,
) {
    init {
        require(x.isFinite() && y.isFinite() && zoom.isFinite())
        require(x in 0.0..100.0 && y in 0.0..100.0 && zoom in 1.0..3.0)
    }

    fun json(): JSONObject = JSONObject()
        .put("bannerPositionX", x)
        .put("bannerPositionY", y)
        .put("bannerZoom", zoom)

    fun frame(width: Double, height: Double, imageWidth: Double, imageHeight: Double): ProfileImageFrame {
        require(listOf(width, height, imageWidth, imageHeight).all { it.isFinite() && it > 0 })
        // Cover scaling: the larger ratio fills the box, then zoom enlarges it further.
        val scale = max(width / imageWidth, height / imageHeight) * zoom
        val fittedWidth = imageWidth * scale
        val fittedHeight = imageHeight * scale
        // The offsets place the focus point at the box centre, then are clamped so the image still
        // covers the box; box 700x300, image 1400x600, zoom 2 gives scale 1 and offsets -350 and
        // -150.
        return ProfileImageFrame(
            scale,
            (width / 2 - fittedWidth * x / 100).coerceIn(min(0.0, width - fittedWidth), 0.0),
            (height / 2 - fittedHeight * y / 100).coerceIn(min(0.0, height - fittedHeight), 0.0),
        )
    }

    companion object {
        const val BANNER_ASPECT = 7.0 / 3.0
        private fun number(value: JSONObject?, key: String, default: Double, min: Double, max: Double): Double {
            // Non-numbers and non-finite values fall back to the default, and out-of-range values
            // are clamped, so the constructor checks cannot fail here.
            val parsed = (value?.opt(key) as? Number)?.toDouble()?.takeIf(Double::isFinite) ?: default
            return parsed.coerceIn(min, max)
        }
        fun from(value: JSONObject?): ProfileFraming = ProfileFraming(
            number(value, "bannerPositionX", 50.0, 0.0, 100.0),
            number(value, "bannerPositionY", 50.0, 0.0, 100.0),
            number(value, "bannerZoom", 1.0, 1.0, 3.0),
        )
    }
}
