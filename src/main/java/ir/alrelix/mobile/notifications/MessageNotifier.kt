/*
 * Posts one notification per direct peer or group for the signed-in account, each tagged "dm:<id>"
 * or "group:<id>" under the shared ID, and takes them back down when needed. receive and
 * receiveGroup pass each message through a notice book, along with presence, permission and alert
 * settings and the conversation on screen, then post builds a tap intent into ConnectedActivity.
 * The posted map holds each live tag with its latest message id, so deletions and the size cap can
 * cancel them. A collector started in init clears everything when the owner, preview or sound
 * settings change or alerts are switched off.
 */
package ir.alrelix.mobile.notifications

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import ir.alrelix.mobile.ConnectedActivity
import ir.alrelix.mobile.NativeApplication
import ir.alrelix.mobile.R
import ir.alrelix.mobile.data.SessionRecord
import ir.alrelix.mobile.data.SessionState
import ir.alrelix.mobile.model.DirectMessage
import ir.alrelix.mobile.model.GroupMessage
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class MessageNotifier(private val app: NativeApplication) {
    private val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val book = MessageNoticeBook()
    private val groupBook = GroupNoticeBook()
    /**
     * Maps each notification tag to its latest message id; re-posting an existing tag keeps its
     * insertion position, so the first key is the oldest tag still live.
     */
    private val posted = linkedMapOf<String, String>()
    /**
     * Holds "userId:owner" for the last seen session, or null when signed out.
     */
    private var owner: String? = null
    /**
     * These hold the conversation on screen and the user it was opened for; suppression only
     * applies while visibleOwner equals the current session's userId.
     */
    private var visibleOwner: String? = null
    private var visiblePeer: String? = null
    private var visibleGroup: String? = null
    /**
     * Starts null so the first pass always records fresh values.
     */
    private var previews: Boolean? = null
    private var sound: Boolean? = null

    init {
        manager.createNotificationChannel(NotificationChannel(
                CHANNEL,
                "Messages",
                NotificationManager.IMPORTANCE_HIGH
        ).apply {
            enableVibration(true)
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        })
        // Installed here as well because channel() can select it when sound is off.
        installQuietAlertChannel(manager)
        // The combine lambda discards its values, and each branch re-reads .value, so every pass
        // sees the latest state of all four flows.
        app.scope.launch {
            // Drop posted notices whenever the account, preview or sound settings change or alerts get blocked.
            combine(
                    app.account.state,
                    app.presence.state,
                    app.callAlerts.revision,
                    app.accountSync.state
            ) { _, _, _, _ -> Unit }.collect {
                val session = app.account.state.value.session
                val current = session?.let { "${it.userId}:${notificationOwner(it)}" }
                val currentPreviews = session?.let { app.callAlerts.messagePreviews(it.userId) }
                val profileReady = app.account.state.value.status == SessionState.Status.SIGNED_IN &&
                        notificationProfileReady(app.account.state.value.profile)
                // Switching from user A to user B changes the key, so A's notices are cancelled
                // and A's on-screen markers are reset.
                if (owner != current || !profileReady) {
                    cancelAll()
                    owner = current
                    visibleOwner = null
                    visiblePeer = null
                    visibleGroup = null
                } else if (previews != currentPreviews || sound != app.accountSync.state.value.notifications?.sound) {
                    cancelAll()
                } else if (app.presence.state.value.preference == "do_not_disturb" ||
                    session == null || !app.callAlerts.messages(session.userId) ||
                    !app.accountSync.state.value.alerts(session.userId, "messagesEnabled")
                ) {
                    cancelAll()
                }
                previews = currentPreviews
                sound = app.accountSync.state.value.notifications?.sound
            }
        }
    }

    fun visible(user: String?, peer: String?) {
        visibleOwner = user
        visiblePeer = peer
        visibleGroup = null
        peer?.let(::cancelPeer)
    }

    fun visibleGroup(user: String?, group: String?) {
        visibleOwner = user
        visibleGroup = group
        visiblePeer = null
        group?.let(::cancelGroup)
    }

    fun cancelPeer(peer: String) = cancel("dm:$peer")

    fun cancelGroup(group: String) = cancel("group:$group")

    fun contactChanged() {
        // Only group notices are dropped; direct-message notices stay.
        posted.keys.filter { it.startsWith("group:") }.forEach(::cancel)
    }

    private fun cancel(key: String) {
        // Tag plus ID identifies one notification, and every notice shares ID.
        manager.cancel(key, ID)
        posted.remove(key)
    }

    fun deleted(id: String) {
        // Matches only the latest message id per tag, because earlier ids under the same tag were
        // already overwritten.
        posted.filterValues { it == id }.keys.toList().forEach(::cancel)
    }

    internal fun cancelAll() {
        // Copies the keys first because cancel removes entries from posted.
        posted.keys.toList().forEach(::cancel)
        // Also sweeps live notifications with this ID that posted lacks, such as ones left from an
        // earlier instance whose map started empty.
        runCatching {
            manager.activeNotifications.filter { it.id == ID }
                .forEach { manager.cancel(it.tag, ID) }
        }
    }

    /**
     * A sound value of false or null both select the quiet channel.
     */
    private fun channel(): String =
        if (app.accountSync.state.value.notifications?.sound == true) CHANNEL
        else QUIET_ALERT_CHANNEL

    private fun allowed(): Boolean {
        // Below API 33 there is no runtime notification permission to check.
        val sdkAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        // A missing channel counts as importance 0, which does not pass the IMPORTANCE_NONE check.
        return sdkAllowed && manager.areNotificationsEnabled() &&
                (manager.getNotificationChannel(channel())?.importance ?: 0) >
                NotificationManager.IMPORTANCE_NONE
    }

    fun receive(message: DirectMessage) {
        // Nothing is posted unless the account is signed in with a ready profile.
        val session = app.account.state.value.takeIf {
            it.status == SessionState.Status.SIGNED_IN &&
                    notificationProfileReady(it.profile)
        }?.session ?: return
        val presence = app.presence.state.value.preference
        if (!book.accept(
                session, message, presence,
                allowed() && app.callAlerts.messages(session.userId) &&
                        app.accountSync.state.value.alerts(session.userId, "messagesEnabled"),
                visiblePeer.takeIf { visibleOwner == session.userId }
        )) return
        val previews = app.callAlerts.messagePreviews(session.userId)
        // With previews off, the title and body are generic; otherwise the sender's friend name is
        // used, falling back when the sender is not a friend.
        val name = if (previews) app.social.state.value.friends
            .firstOrNull { it.id == message.from }?.name ?: "Zand message" else "Zand"
        // Text is cut to 240 chars, and blank text falls back to the attachment name.
        val body = if (previews) message.text.take(240).ifBlank {
            message.attachment?.let { "Attachment: ${it.name}" } ?: "New message"
        } else "New message"
        post(session, MessageNoticeTarget("dm", message.from), message.id, name, body)
    }

    fun receiveGroup(message: GroupMessage, groupName: String) {
        val session = app.account.state.value.takeIf {
            it.status == SessionState.Status.SIGNED_IN &&
                    notificationProfileReady(it.profile)
        }?.session ?: return
        val presence = app.presence.state.value.preference
        if (!groupBook.accept(
                session, message, presence,
                allowed() && app.callAlerts.messages(session.userId) &&
                        app.accountSync.state.value.alerts(session.userId, "messagesEnabled"),
                visibleGroup.takeIf { visibleOwner == session.userId }
        )) return
        val previews = app.callAlerts.messagePreviews(session.userId)
        val name = if (previews) groupName.trim().take(60).ifBlank { "Group message" } else "Zand"
        // The author prefix counts toward the 240-char cut, so a long author name leaves less
        // message text.
        val body = if (previews) "${message.author.name}: ${message.text}".take(240)
        else "New group message"
        post(session, MessageNoticeTarget("group", message.groupId), message.id, name, body)
    }

    private fun post(
            session: SessionRecord,
            target: MessageNoticeTarget,
            messageId: String,
            name: String,
            body: String
    ) {
        // One tag per conversation, so a newer message replaces that conversation's earlier
        // notice.
        val key = "${target.kind}:${target.id}"
        val intent = Intent(app, ConnectedActivity::class.java)
                .addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
                .setData(Uri.parse(
                    "zand-message://notice/${session.userId}/${target.kind}/${target.id}"
                ))
                .putExtra("noticeUser", session.userId)
                .putExtra("noticeOwner", notificationOwner(session))
                .putExtra(
                    if (target.kind == "group") "noticeGroup" else "noticePeer",
                    target.id
                )
        val pending = PendingIntent.getActivity(
                app,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = Notification.Builder(app, channel())
                .setSmallIcon(R.drawable.message_circle)
                .setColor(0xFF5B8CFF.toInt())
                .setContentTitle(name)
                .setContentText(body)
                .setStyle(Notification.BigTextStyle().bigText(body))
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setPublicVersion(
                    Notification.Builder(app, CHANNEL)
                        .setSmallIcon(R.drawable.message_circle)
                        .setContentTitle("Zand")
                        .setContentText("New message")
                        .build()
                )
                .build()
        // If notify throws, posted is left unchanged.
        runCatching {
            manager.notify(key, ID, notification)
            posted[key] = messageId
            // Once a 33rd distinct tag is added, the oldest tag is cancelled, bringing the map
            // back to 32.
            while (posted.size > 32) cancel(posted.keys.first())
        }
    }

    companion object {
        const val CHANNEL = "zand_messages_v1"
        const val ID = 7110
    }
}
