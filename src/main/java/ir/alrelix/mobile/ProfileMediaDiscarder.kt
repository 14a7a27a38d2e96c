/*
 * Wraps ProfileMediaFiles.discard as a function value that forwards each ProfileMediaDraft it is
 * given.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.ProfileMediaFiles
import ir.alrelix.mobile.model.ProfileMediaDraft

internal class ProfileMediaDiscarder(private val receiver: ProfileMediaFiles) : (ProfileMediaDraft) -> Unit { override fun invoke(p1: ProfileMediaDraft) = receiver.discard(p1) }
