/*
 * Shows, replaces and removes the single incoming-call notification under a fixed id. Any change
 * in calls, presence, account, rooms, alert settings or account sync runs refresh. Refresh asks
 * IncomingNoticeBook for the notice to show, reposts only when the ticket, name, video flag or
 * sound choice changes, and schedules another refresh when the notice expires. The notification's
 * intents carry a CallNoticeTicket. dismiss clears the notice only while that ticket is still
 * posted, and resolve waits for the session to settle and returns it only if it still matches the
 * ticket.
 */
package ir.alrelix.mobile.notifications

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Person
import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.SystemClock

import ir.alrelix.mobile.NativeApplication
import ir.alrelix.mobile.R
import ir.alrelix.mobile.data.SessionRecord
import ir.alrelix.mobile.data.SessionState

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class IncomingCallNotifier(private val app: NativeApplication) {
    private val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val book = IncomingNoticeBook()
    /**
     * Notice currently on screen, or null; each new projection is compared with it to avoid
     * reposting.
     */
    private var posted: IncomingNotice? = null
    /**
     * Sound setting the posted notice was built with; a change forces a repost.
     */
    private var postedSound: Boolean? = null
    /**
     * Coroutine that reruns refresh once the posted notice's remaining time has elapsed.
     */
    private var timer: Job? = null

    init {
        // High-importance ringing channel, chosen by channel() only when the synced notification
        // sound setting is on.
        manager.createNotificationChannel(NotificationChannel(
            CHANNEL,
            "Incoming calls",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build(),
            )
            enableVibration(true)
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        })
        installQuietAlertChannel(manager)
        app.scope.launch {
            // Nested because the five-flow overload is the largest used here; values are discarded
            // and every emission just triggers refresh.
            combine(
                combine(
                    app.directCalls.state,
                    app.presence.state,
                    app.account.state,
                    app.rooms.state,
                    app.callAlerts.revision,
                ) { _, _, _, _, _ -> Unit },
                app.accountSync.state,
            ) { _, _ -> Unit }
                .collect { refresh() }
        }
    }

    fun allowed(): Boolean {
        // Before API 33 no runtime permission is needed; a missing channel counts as
        // IMPORTANCE_NONE, so the result is false.
        val granted = Build.VERSION.SDK_INT < 33 || app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED
        return granted && manager.areNotificationsEnabled() &&
            (manager.getNotificationChannel(channel())?.importance ?: NotificationManager.IMPORTANCE_NONE) != NotificationManager.IMPORTANCE_NONE
    }

    fun dismiss(ticket: CallNoticeTicket) {
        // Acts only when the ticket is the posted one and the book also accepts the dismissal.
        if (posted?.ticket == ticket && book.dismiss(ticket)) {
            manager.cancel(ID)
            posted = null
            timer?.cancel()
            timer = null
        }
    }

    fun refresh() {
        val state = app.account.state.value
        // Without a signed-in session and a ready profile, null is passed to the book.
        val session = state.session?.takeIf { state.status == SessionState.Status.SIGNED_IN && notificationProfileReady(state.profile) }
        val alerts = session?.let {
            val preference = app.callAlerts.get(it.userId)
            // Incoming alerts also need the synced per-user callsEnabled flag; with no session,
            // both alert flags are false.
            preference.copy(incoming = preference.incoming && app.accountSync.state.value.alerts(it.userId, "callsEnabled"))
        } ?: CallAlertPreference(false, false)
        val next = book.project(
            session,
            app.directCalls.state.value.call,
            app.presence.state.value.preference,
            alerts,
            app.rooms.state.value.connected,
            allowed(),
            SystemClock.elapsedRealtime(),
        )
        val current = posted
        // Nothing to show: cancel any posted notice and stop the expiry timer.
        if (next == null) {
            if (current != null) manager.cancel(ID)
            posted = null
            timer?.cancel()
            timer = null
            return
        }
        val sound = app.accountSync.state.value.notifications?.sound == true
        // Same ticket, name, video flag and sound: leave the existing notification untouched so it
        // does not alert again.
        if (current != null && current.ticket == next.ticket && current.name == next.name && current.video == next.video && postedSound == sound) return
        if (current != null) manager.cancel(ID)

        val builder = Notification.Builder(app, channel())
            .setSmallIcon(R.drawable.phone)
            .setColor(0xFF5B8CFF.toInt())
            .setContentTitle(next.name)
            .setContentText(if (next.video) "Incoming video call" else "Incoming voice call")
            .setCategory(Notification.CATEGORY_CALL)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setTimeoutAfter(next.remainingMs)
            .setContentIntent(CallNotificationIntents.incoming(app, next.ticket, "ir.alrelix.native.call.OPEN"))
            .setPublicVersion(Notification.Builder(app, CHANNEL)
                .setSmallIcon(R.drawable.phone)
                .setContentTitle("Zand")
                .setContentText("Incoming call")
                .build())
        val decline = CallNotificationIntents.incoming(app, next.ticket, "ir.alrelix.native.call.DECLINE")
        val answer = CallNotificationIntents.incoming(app, next.ticket, "ir.alrelix.native.call.ANSWER")
        // CallStyle exists from Android 12; older versions get plain Decline and Answer actions
        // with the same intents.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setStyle(Notification.CallStyle.forIncomingCall(
                Person.Builder().setName(next.name).setImportant(true).build(),
                decline,
                answer,
            ).setIsVideo(next.video))
        } else {
            builder.addAction(Notification.Action.Builder(null, "Decline", decline).build())
            builder.addAction(Notification.Action.Builder(null, "Answer", answer).build())
        }
        val notification = builder.build()
        // Keep ringing until the user reacts.
        if (sound) notification.flags = notification.flags or Notification.FLAG_INSISTENT
        // The notice is recorded and the timer restarted only after notify succeeds; on failure
        // posted stays null, so the next refresh posts again.
        try {
            manager.notify(ID, notification)
            posted = next
            postedSound = sound
            timer?.cancel()
            // After remainingMs, refresh runs again so the book can drop or update the expired
            // notice.
            timer = app.scope.launch {
                delay(next.remainingMs)
                refresh()
            }
        } catch (e: Exception) {
            posted = null
        }
    }

    suspend fun resolve(ticket: CallNoticeTicket): SessionRecord? {
        // Wait for the session to settle, polling every 50 ms.
        repeat(80) {
            val state = app.account.state.value
            when (state.status) {
                SessionState.Status.SIGNED_IN -> {
                    val session = state.session ?: return null
                    // The ticket must name the same user and owner, and the profile must be ready.
                    if (session.userId != ticket.userId ||
                        notificationOwner(session) != ticket.owner ||
                        !notificationProfileReady(state.profile)
                    ) return null
                    if (app.directCalls.ownedBy(session)) {
                        // After a successful calls refresh, the ticket must still match the latest
                        // session and call, and the user must still be signed in.
                        if (!app.directCalls.refresh()) return null
                        return session.takeIf {
                            ticket.matches(
                                app.account.state.value.session,
                                app.directCalls.state.value.call,
                            ) && app.account.state.value.status == SessionState.Status.SIGNED_IN
                        }
                    }
                }
                SessionState.Status.CHECKING -> Unit
                else -> return null
            }
            delay(50)
        }
        return null
    }

    private fun channel(): String {
        val preference = app.accountSync.state.value.notifications
        // Same choice as in the builder, so allowed() checks the channel the notification would
        // actually use.
        return if (preference?.sound == true) CHANNEL else "zand_quiet_alerts_v1"
    }

    companion object {
        /**
         * A single fixed id, so at most one incoming-call notification exists and each post
         * replaces it.
         */
        const val ID = 7103
        const val CHANNEL = "zand_incoming_calls_v1"
    }
}
