/*
 * Builds PendingIntents for call notification actions and rebuilds tickets from the intents they
 * deliver. incoming and media pack a ticket's fields into extras and a data URI. incomingTicket
 * and mediaTicket read those extras back and return null unless the ticket's valid() passes.
 * Decline goes by broadcast to CallNotificationReceiver, open and answer go to CallEntryActivity,
 * and media actions go to NativeCallService.
 */
package ir.alrelix.mobile.notifications

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import ir.alrelix.mobile.CallEntryActivity
import ir.alrelix.mobile.call.NativeCallService

object CallNotificationIntents {
    const val OPEN = "ir.alrelix.native.call.OPEN"
    const val ANSWER = "ir.alrelix.native.call.ANSWER"
    const val DECLINE = "ir.alrelix.native.call.DECLINE"
    const val MEDIA_MARKER = "noticeOwner"
    /**
     * With UPDATE_CURRENT, the extras of an existing matching PendingIntent are replaced.
     */
    private const val FLAGS = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT

    // Distinct data URIs keep each ticket's PendingIntent from being merged with another.
    private fun uri(vararg pieces: String): Uri = Uri.Builder().scheme("zand-native-call")
        .authority("scoped").apply { pieces.forEach(::appendPath) }.build()

    fun incoming(context: Context, ticket: CallNoticeTicket, action: String): PendingIntent {
        // Throws IllegalArgumentException for an unknown action or an invalid ticket.
        require(action in setOf(OPEN, ANSWER, DECLINE) && ticket.valid())
        val intent = if (action == DECLINE) Intent(context, CallNotificationReceiver::class.java)
            else Intent(context, CallEntryActivity::class.java).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        intent.apply {
            // The request code is always 0, so the action in the URI is what keeps one ticket's
            // three buttons apart.
            setAction(action).setData(uri(ticket.userId, ticket.owner, ticket.callId, action))
            putExtra("noticeUser", ticket.userId).putExtra("noticeOwner", ticket.owner)
            putExtra("noticeCall", ticket.callId).putExtra("noticePeer", ticket.peerId)
            putExtra("noticeCreated", ticket.createdAt)
        }
        return if (action == DECLINE) PendingIntent.getBroadcast(context, 0, intent, FLAGS)
            else PendingIntent.getActivity(context, 0, intent, FLAGS)
    }

    /**
     * Any exception becomes null, and each early return exits the whole function with null.
     */
    fun incomingTicket(intent: Intent): CallNoticeTicket? = runCatching {
        if (intent.action !in setOf(OPEN, ANSWER, DECLINE)) return null
        val userId = intent.getStringExtra("noticeUser") ?: return null
        val owner = intent.getStringExtra("noticeOwner") ?: return null
        val callId = intent.getStringExtra("noticeCall") ?: return null
        val peerId = intent.getStringExtra("noticePeer") ?: return null
        // A missing timestamp reads as 0, which valid() rejects.
        val createdAt = intent.getLongExtra("noticeCreated", 0)
        CallNoticeTicket(userId, owner, callId, peerId, createdAt).takeIf { it.valid() }
    }.getOrNull()

    fun media(context: Context, ticket: MediaNoticeTicket, action: String, muted: Boolean, deafened: Boolean): PendingIntent {
        require(ticket.valid() && action in setOf("ir.alrelix.native.MUTE", "ir.alrelix.native.DEAFEN", "ir.alrelix.native.LEAVE", "ir.alrelix.native.SCREEN_STOP"))
        // The muted-deafened pair is in the URI, so each state combination gets its own
        // PendingIntent.
        val intent = Intent(context, NativeCallService::class.java).setAction(action)
            .setData(uri(ticket.userId, ticket.owner, ticket.kind, ticket.contextId, ticket.leaseId, action, "$muted-$deafened"))
            .putExtra("noticeUser", ticket.userId).putExtra("noticeOwner", ticket.owner)
            .putExtra("noticeContext", ticket.contextId).putExtra("noticeLease", ticket.leaseId).putExtra("noticeKind", ticket.kind)
            .putExtra("userId", ticket.userId).putExtra("roomId", ticket.contextId)
            .putExtra("leaseId", ticket.leaseId)
            .putExtra("expectedMuted", muted).putExtra("expectedDeafened", deafened)
        return PendingIntent.getService(context, 0, intent, FLAGS)
    }

    /**
     * A missing extra, a thrown exception or a failed valid() yields null; unlike incomingTicket,
     * the action is not checked.
     */
    fun mediaTicket(intent: Intent): MediaNoticeTicket? = runCatching {
        MediaNoticeTicket(
            intent.getStringExtra("noticeUser") ?: return null,
            intent.getStringExtra("noticeOwner") ?: return null,
            intent.getStringExtra("noticeContext") ?: return null,
            intent.getStringExtra("noticeLease") ?: return null,
            intent.getStringExtra("noticeKind") ?: return null,
        ).takeIf { it.valid() }
    }.getOrNull()
}
