/*
 * Turns exactly one of a peer or group id into a target of kind dm or group.
 */
package ir.alrelix.mobile.notifications

import ir.alrelix.mobile.model.PostFields

internal data class MessageNoticeTarget(val kind: String, val id: String) {
    companion object {
        fun parse(peer: String?, group: String?): MessageNoticeTarget? {
            // Exactly one of peer and group must be given.
            if ((peer == null) == (group == null)) return null
            val id = peer ?: group ?: return null
            // An id that PostFields.validId rejects yields null rather than a target.
            return if (PostFields.validId(id)) MessageNoticeTarget(if (peer != null) "dm" else "group", id) else null
        }
    }
}
