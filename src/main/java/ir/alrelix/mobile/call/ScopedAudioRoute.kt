/*
 * Ties an audio route action to a ticket taken from a grant and rechecks it before use.
 */
package ir.alrelix.mobile.call

import ir.alrelix.mobile.data.RoomMediaGrant
import ir.alrelix.mobile.data.SessionRecord
import ir.alrelix.mobile.notifications.MediaNoticeTicket

internal class ScopedAudioRoute private constructor(
    private val ticket: MediaNoticeTicket,
) {

    /**
     * Needs status to be exactly "connected"; the two flags default to true, so omitting them
     * passes those checks.
     */
    fun matches(
        actor: SessionRecord?,
        grant: RoomMediaGrant?,
        status: String,
        sameEngine: Boolean = true,
        available: Boolean = true,
    ): Boolean = ticket.matches(actor, grant) &&
        status == "connected" &&
        sameEngine &&
        available

    companion object {

        /**
         * Returns null for a null grant, an invalid ticket or an actor mismatch; this is the only
         * way to build one.
         */
        fun capture(actor: SessionRecord?, grant: RoomMediaGrant?): ScopedAudioRoute? = grant
            ?.let { MediaNoticeTicket.create(it) }
            ?.takeIf(MediaNoticeTicket::valid)
            ?.takeIf { it.matches(actor, grant) }
            ?.let(::ScopedAudioRoute)
    }
}
