/*
 * Prepares a post media source for a music upload by forwarding a start offset, a cancellation
 * check and a Long progress callback to the post media file helper, yielding the PreparedPostMedia
 * type that the upload and discard wrappers accept.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.PostMediaFiles
import ir.alrelix.mobile.model.PostMediaSource
import ir.alrelix.mobile.model.PreparedPostMedia

internal class MusicUploadPrepare(
    private val files: PostMediaFiles,
) : suspend (PostMediaSource, Long, () -> Boolean, (Long) -> Unit) -> PreparedPostMedia {
    override suspend fun invoke(
        source: PostMediaSource,
        startOffset: Long,
        shouldCancel: () -> Boolean,
        progress: (Long) -> Unit,
    ): PreparedPostMedia {
        return files.prepare(source, startOffset, shouldCancel, progress)
    }
}
