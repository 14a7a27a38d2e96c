/*
 * Registers a high-importance channel with sound and vibration off, which MessageNotifier posts to
 * whenever the account's sound setting is not true.
 */
package ir.alrelix.mobile.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager

const val QUIET_ALERT_CHANNEL = "zand_quiet_alerts_v1"

fun installQuietAlertChannel(manager: NotificationManager) {
    manager.createNotificationChannel(NotificationChannel(
            QUIET_ALERT_CHANNEL,
            "Silent messages and calls",
            NotificationManager.IMPORTANCE_HIGH
    ).apply {
        setSound(null, null)
        enableVibration(false)
        lockscreenVisibility = Notification.VISIBILITY_PRIVATE
    })
}
