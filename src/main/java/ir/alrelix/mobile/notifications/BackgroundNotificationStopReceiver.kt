/*
 * Handles the broadcast that turns off background notifications, rebuilding the owner from the
 * intent's extras.
 */
package ir.alrelix.mobile.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import ir.alrelix.mobile.NativeApplication

internal class BackgroundNotificationStopReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val owner = BackgroundNoticeOwner(
            intent.getStringExtra(BackgroundNotifications.EXTRA_USER) ?: "",
            intent.getStringExtra(BackgroundNotifications.EXTRA_OWNER) ?: ""
        )
        // Missing extras become empty strings and fail validation, and stop ignores any owner that
        // is not the stored request.
        if (owner.valid()) {
            (context.applicationContext as NativeApplication)
                .backgroundNotifications.stop(owner)
        }
    }
}
