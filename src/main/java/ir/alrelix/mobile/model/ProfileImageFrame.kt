package ir.alrelix.mobile.model

/** Scale, then translation in view pixels, that places an image in its frame. */
data class ProfileImageFrame(
    val scale: Double,
    val left: Double,
    val top: Double,
)
