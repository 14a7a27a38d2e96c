package ir.alrelix.mobile.data

import ir.alrelix.mobile.model.ProfileFraming
import ir.alrelix.mobile.model.ProfileMediaDraft
import ir.alrelix.mobile.model.ProfileMediaKind

/** Immutable profile media state; [sent] and [total] track upload progress in bytes. */
data class ProfileMediaSnapshot(
    val draft: ProfileMediaDraft? = null,
    val kind: ProfileMediaKind? = null,
    val framing: ProfileFraming = ProfileFraming(),
    val busy: String = "",
    val sent: Long = 0L,
    val total: Long = 0L,
    val error: String? = null,
    val feedback: String? = null,
)
