/*
 * Keeps the persisted opt-in for background delivery and the live status of its foreground
 * service. enable and resume check the account and Android permission, store the active user and
 * session hash, then start BackgroundNotificationService. The service reports back through
 * started, update, failed and stopped; update and stopped act only for the owner currently
 * recorded. bind checks account snapshots against the stored owner and calls stop when it may not
 * continue, which clears the preferences and ends the service.
 */
package ir.alrelix.mobile.notifications

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import ir.alrelix.mobile.NativeApplication
import ir.alrelix.mobile.data.AccountSnapshot
import ir.alrelix.mobile.data.SessionState
import ir.alrelix.mobile.model.PostFields

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class BackgroundNotifications(private val app: NativeApplication) {
    /**
     * Holds a per-user enabled flag under "<userId>.enabled" and a single active pair of user id
     * and session hash.
     */
    private val store = app.getSharedPreferences("background_notifications", Context.MODE_PRIVATE)
    private val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val mutable = MutableStateFlow(BackgroundNoticeSnapshot())
    val state = mutable.asStateFlow()
    /**
     * Bumped on every enable and stop, so observers can tell the stored request changed.
     */
    private val revisions = MutableStateFlow(0L)
    internal val revision = revisions.asStateFlow()
    /**
     * Set through started and cleared by stop, failed and stopped; update ignores any other owner.
     */
    internal var owner: BackgroundNoticeOwner? = null
        private set
    /**
     * The owner whose session this object treats as managed; bind drops it once the session no
     * longer matches.
     */
    private var managedOwner: BackgroundNoticeOwner? = null
    private var restorationSeen = false

    internal fun requestedOwner(): BackgroundNoticeOwner? {
        val value = BackgroundNoticeOwner(
            store.getString(ACTIVE_USER_KEY, "") ?: "",
            store.getString(ACTIVE_SESSION_KEY, "") ?: ""
        )
        // Missing keys read as empty strings and fail valid(), and a stored pair whose user flag
        // is off is ignored.
        return value.takeIf { it.valid() && enabled(it.userId) }
    }

    internal fun managesCurrentSession(): Boolean =
        managedOwner?.matches(app.account.state.value.session) == true

    fun enabled(userId: String) = PostFields.validId(userId) && store.getBoolean("$userId.$ENABLED_KEY", false)

    /**
     * Below Android 13 no runtime permission is needed; a missing channel counts as
     * IMPORTANCE_NONE and so blocks delivery.
     */
    fun allowed(): Boolean =
        (
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                app.checkSelfPermission(
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
            ) &&
            manager.areNotificationsEnabled() &&
            (manager.getNotificationChannel(CHANNEL)?.importance ?: NotificationManager.IMPORTANCE_NONE) >
                NotificationManager.IMPORTANCE_NONE

    fun enable(activity: Activity): Boolean {
        val snapshot = app.account.state.value
        // Only a signed-in session with a ready profile can opt in; anything else returns false
        // without touching state.
        val record = snapshot.session.takeIf {
            snapshot.status == SessionState.Status.SIGNED_IN &&
                notificationProfileReady(snapshot.profile)
        } ?: return false
        // A block is reported but not persisted, so nothing stays enabled.
        if (!allowed()) {
            mutable.value = BackgroundNoticeSnapshot(
                false,
                BackgroundNoticePhase.BLOCKED,
                "Allow Android notifications before enabling background delivery."
            )
            return false
        }
        val expected = BackgroundNoticeOwner.of(record)
        managedOwner = expected
        // apply updates the in-memory preferences at once, so requestedOwner inside resume reads
        // this pair immediately.
        store.edit()
            .putBoolean("${record.userId}.$ENABLED_KEY", true)
            .putString(ACTIVE_USER_KEY, expected.userId)
            .putString(ACTIVE_SESSION_KEY, expected.sessionHash)
            .apply()
        revisions.value += 1
        return resume(activity)
    }

    fun resume(activity: Activity): Boolean {
        if (activity.isFinishing || activity.isDestroyed) {
            return false
        }
        val expected = requestedOwner() ?: return false
        if (!canRestore(expected)) {
            return false
        }
        managedOwner = expected
        // Avoids a second foreground-service start while the service already runs for this owner.
        if (owner == expected && state.value.running) {
            return true
        }
        if (!allowed()) {
            mutable.value = BackgroundNoticeSnapshot(
                false,
                BackgroundNoticePhase.BLOCKED,
                "Android has blocked the background connection notification."
            )
            return false
        }
        mutable.value = BackgroundNoticeSnapshot(false, BackgroundNoticePhase.STARTING)
        return try {
            activity.startForegroundService(
                Intent(app, BackgroundNotificationService::class.java)
                    .putExtra(BackgroundNotifications.EXTRA_USER, expected.userId)
                    .putExtra(BackgroundNotifications.EXTRA_OWNER, expected.sessionHash)
            )
            true
        } catch (_: RuntimeException) {
            failed("Android could not start background delivery. Keep Zand open and retry.")
            false
        }
    }

    internal fun canRestore(expected: BackgroundNoticeOwner): Boolean {
        // A stale owner, for example from an old intent after the user opted out or switched
        // session, no longer equals the stored request and is refused.
        if (!expected.valid() || requestedOwner() != expected) {
            return false
        }
        val snapshot = app.account.state.value
        return backgroundSessionMayContinue(
            expected,
            snapshot.status,
            snapshot.session,
            notificationProfileReady(snapshot.profile)
        )
    }

    internal fun bind(account: AccountSnapshot) {
        if (account.status == SessionState.Status.CHECKING) {
            restorationSeen = true
            return
        }
        // Ignore a signed-out state until a restoration check has been seen.
        if (!restorationSeen && account.status == SessionState.Status.SIGNED_OUT) {
            return
        }
        if (managedOwner?.matches(account.session) != true) {
            managedOwner = null
        }
        val requested = requestedOwner() ?: return
        if (requested.matches(account.session)) {
            managedOwner = requested
        }
        val allowed = backgroundSessionMayContinue(
            requested,
            account.status,
            account.session,
            notificationProfileReady(account.profile)
        )
        if (!allowed) {
            // For example, a SIGNED_OUT or CHALLENGE snapshot, or a different session, disables
            // the opt-in and ends the service.
            stop(requested)
        }
    }

    fun stopCurrent() {
        requestedOwner()?.let(::stop)
    }

    internal fun stop(expected: BackgroundNoticeOwner) {
        // A stop for any owner other than the stored request, such as a stale notification action,
        // is ignored.
        if (requestedOwner() != expected) {
            return
        }
        store.edit()
            .putBoolean("${expected.userId}.$ENABLED_KEY", false)
            .remove(ACTIVE_USER_KEY)
            .remove(ACTIVE_SESSION_KEY)
            .apply()
        revisions.value += 1
        owner = null
        mutable.value = BackgroundNoticeSnapshot()
        app.stopService(Intent(app, BackgroundNotificationService::class.java))
    }

    internal fun started(expected: BackgroundNoticeOwner) {
        owner = expected
        mutable.value = BackgroundNoticeSnapshot(true, BackgroundNoticePhase.STARTING)
    }

    internal fun update(expected: BackgroundNoticeOwner, phase: BackgroundNoticePhase) {
        if (owner == expected) {
            mutable.value = BackgroundNoticeSnapshot(true, phase)
        }
    }

    /**
     * Unlike stop, this leaves the stored opt-in in place, so a later resume can retry.
     */
    internal fun failed(message: String) {
        owner = null
        mutable.value = BackgroundNoticeSnapshot(false, BackgroundNoticePhase.BLOCKED, message)
    }

    internal fun stopped(expected: BackgroundNoticeOwner?) {
        if (owner == expected) {
            owner = null
            // Keeps a BLOCKED snapshot so its error message stays visible after the service ends.
            if (mutable.value.phase != BackgroundNoticePhase.BLOCKED) {
                mutable.value = BackgroundNoticeSnapshot()
            }
        }
    }

    companion object {
        const val CHANNEL = "zand_background_notifications_v1"
        const val ID = 7112
        private const val ENABLED_KEY = "enabled"
        internal const val EXTRA_OWNER = "backgroundOwner"
        internal const val EXTRA_USER = "backgroundUser"
        private const val ACTIVE_USER_KEY = "activeUser"
        private const val ACTIVE_SESSION_KEY = "activeSession"
    }

    /**
     * Re-creating an existing channel keeps the user's importance setting, so allowed() reflects
     * what the user chose.
     */
    init {
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "Background connection", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Connection status for optional background message and call alerts"
                setSound(null, null)
                enableVibration(false)
                setShowBadge(false)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
        )
    }
}
