package ir.alrelix.mobile.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import ir.alrelix.mobile.NativeApplication

import kotlinx.coroutines.launch

/**
 * The incoming call notification's Decline button: the notice goes at once, and the call is
 * declined once its ticket resolves to the signed-in session and the current call.
 */
internal class CallNotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != CallNotificationIntents.DECLINE) return
        val ticket = CallNotificationIntents.incomingTicket(intent) ?: return
        val app = context.applicationContext as NativeApplication
        app.callNotices.dismiss(ticket)
        val pending = goAsync()
        app.scope.launch {
            try {
                val session = app.callNotices.resolve(ticket) ?: return@launch
                app.directCalls.finish(ticket.callId, session.token, decline = true)
            } finally {
                pending.finish()
            }
        }
    }
}
