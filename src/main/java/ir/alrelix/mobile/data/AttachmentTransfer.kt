/*
 * Immutable snapshot of one attachment upload or download: byte progress, busy and retry flags,
 * error text and an optional voice duration.
 */
package ir.alrelix.mobile.data

import ir.alrelix.mobile.model.AttachmentScope

data class AttachmentTransfer(
    val scope: AttachmentScope? = null,
    val name: String = "",
    val size: Long = 0L,
    val written: Long = 0L,
    val busy: Boolean = false,
    val error: String? = null,
    val retry: Boolean = false,
    val download: Boolean = false,
    val voiceDuration: Long? = null
)
