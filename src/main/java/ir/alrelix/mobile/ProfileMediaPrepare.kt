/*
 * Prepares profile media as a suspend function value: a media kind, a source and a cancellation
 * check go to the profile media file helper, and its draft comes back unchanged; unlike music
 * preparation, no offset or progress callback is involved.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.ProfileMediaFiles
import ir.alrelix.mobile.model.ProfileMediaDraft
import ir.alrelix.mobile.model.ProfileMediaKind
import ir.alrelix.mobile.model.ProfileMediaSource

internal class ProfileMediaPrepare(
    private val files: ProfileMediaFiles,
) : suspend (ProfileMediaKind, ProfileMediaSource, () -> Boolean) -> ProfileMediaDraft {
    override suspend fun invoke(
        kind: ProfileMediaKind,
        source: ProfileMediaSource,
        shouldCancel: () -> Boolean,
    ): ProfileMediaDraft {
        return files.prepare(kind, source, shouldCancel)
    }
}
