/*
 * Decides, each time project runs, whether an incoming direct call shows a notice and for how
 * long. The book keeps an owner key built from the user id and notificationOwner, the active
 * ticket, the call ids already handled and a deadline. A change of owner wipes all four. Once an
 * id is recorded, no new ticket is made for it, so dismissal or expiry ends notices for that call.
 */
package ir.alrelix.mobile.notifications

import ir.alrelix.mobile.data.SessionRecord
import ir.alrelix.mobile.model.DirectCall
import ir.alrelix.mobile.model.PresenceStatus

/**
 * Notice lifetime: with now at 1,000 the deadline becomes 61,000.
 */
private const val INCOMING_NOTICE_MS = 60_000L

internal class IncomingNoticeBook {
    private var owner: String? = null
    private var active: CallNoticeTicket? = null
    private val seen = LinkedHashSet<String>()
    private var deadline = 0L

    /**
     * Only a ticket equal to the active one is cleared; its call id stays recorded, so project
     * will not show that call again.
     */
    fun dismiss(ticket: CallNoticeTicket): Boolean {
        if (active != ticket) return false
        active = null
        return true
    }

    fun project(
        record: SessionRecord?,
        call: DirectCall?,
        preference: String?,
        settings: CallAlertPreference,
        connected: Boolean,
        allowed: Boolean,
        now: Long,
    ): IncomingNotice? {
        // A new user or session starts with a clean notice state.
        val current = record?.let { "${it.userId}:${notificationOwner(it)}" }
        if (current != owner) {
            owner = current
            seen.clear()
            active = null
            deadline = 0L
        }
        if (record == null || call == null || !call.incoming) {
            active = null
            return null
        }
        if (preference !in PresenceStatus.choices) {
            active = null
            return null
        }
        // Recording the id here keeps this call silent even if the settings change later.
        if (preference == "do_not_disturb" || !settings.incoming || !allowed) {
            remember(call.id)
            active = null
            return null
        }
        // The id is not recorded here, so the same call can still be shown once connected.
        if (!connected) {
            active = null
            return null
        }
        val ticket = active
        if (ticket == null || !ticket.matches(record, call)) {
            if (call.id in seen) return null
            remember(call.id)
            active = CallNoticeTicket.create(record, call)
            deadline = now + INCOMING_NOTICE_MS
        }
        // With a deadline of 61,000, now at 61,000 ends the notice and now at 60,999 gives
        // remainingMs 1.
        if (now >= deadline) {
            active = null
            return null
        }
        val shown = active!!
        return IncomingNotice(
            ticket = shown,
            name = if (settings.previews) call.peer.name else "Zand caller",
            video = call.video,
            remainingMs = deadline - now,
        )
    }

    /**
     * LinkedHashSet keeps insertion order, so first() is always the oldest id.
     */
    private fun remember(id: String) {
        seen += id
        // Drop the oldest ids once the history is full.
        while (seen.size > 256) seen.remove(seen.first())
    }
}
