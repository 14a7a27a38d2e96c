/*
 * Upload state for one room music file: the chosen media, the picking, preparing and uploading
 * steps, a byte count, and an error.
 */
package ir.alrelix.mobile.data

import ir.alrelix.mobile.model.PreparedPostMedia

data class RoomMusicUploadSnapshot(
    val media: PreparedPostMedia? = null,
    val picking: Boolean = false,
    val preparing: Boolean = false,
    val uploading: Boolean = false,
    val bytes: Long = 0,
    val attempted: Boolean = false,
    val confirmed: Boolean = false,
    val error: String? = null
)
