/*
 * Hands prepared upload media to the post media file helper for discarding, as a function value.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.PostMediaFiles
import ir.alrelix.mobile.model.PreparedPostMedia

internal class MusicUploadDiscard(
    private val files: PostMediaFiles,
) : (PreparedPostMedia) -> Unit {
    override fun invoke(media: PreparedPostMedia) {
        files.discard(media)
    }
}
