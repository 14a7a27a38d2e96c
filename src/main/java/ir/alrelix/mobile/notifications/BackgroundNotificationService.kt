/*
 * Runs a foreground service that keeps one ongoing status notification for a single owner (a user
 * id plus a session hash) while that owner can be restored. onStartCommand chooses the owner, then
 * starts in the foreground and sets up four triggers: a default-network callback, a Doze and
 * battery-saver receiver, and a combined watch over account, rooms, presence and sync state plus a
 * revision counter. Every trigger calls refresh, which works out a phase and a detail text, may
 * schedule a delayed account revalidation, and reposts notification 7112 only when that pair
 * changes. The service stops itself once the owner cannot be restored or a notification fails, and
 * onDestroy undoes the registrations.
 */
package ir.alrelix.mobile.notifications

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

import ir.alrelix.mobile.AccountSettingsActivity
import ir.alrelix.mobile.NativeApplication
import ir.alrelix.mobile.R
import ir.alrelix.mobile.data.SessionState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.combine

class BackgroundNotificationService : Service() {
    /**
     * Main.immediate puts every launched refresh on the main thread, so the mutable fields below
     * are only touched there; SupervisorJob keeps one failed child, such as a retry, from
     * cancelling the state watch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Null until a start succeeds and again after onDestroy; refresh does nothing while it is
     * null.
     */
    private var owner: BackgroundNoticeOwner? = null
    /**
     * Non-null once the state watch has been launched. This prevents a second collector and makes
     * a repeat start for the same owner a plain refresh.
     */
    private var watch: Job? = null
    /**
     * At most one pending revalidation, because refresh only schedules a new one while this is
     * null.
     */
    private var restoreRetry: Job? = null
    /**
     * Milliseconds used by the last scheduled retry. Reset to 0 when signed in, so the next
     * outage's backoff starts over from backgroundRetryDelay(0).
     */
    private var retryDelay = 0L
    private var networkRegistered = false
    private var receiverRegistered = false
    /**
     * Cleared when the owner is set, so the first refresh after a start always replaces the
     * startup text.
     */
    private var lastNotice: Pair<BackgroundNoticePhase, String>? = null

    /**
     * These callbacks arrive off the main thread, so each one hops onto the scope before calling
     * refresh. refresh reads the active network itself and ignores the network passed in.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            scope.launch { refresh() }
        }
        override fun onLost(network: Network) {
            scope.launch { refresh() }
        }
        override fun onCapabilitiesChanged(
            network: Network,
            capabilities: NetworkCapabilities,
        ) {
            scope.launch { refresh() }
        }
    }

    /**
     * A receiver registered without a handler runs on the main thread, so refresh is called
     * directly here.
     */
    private val powerReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = refresh()
    }

    private val app: NativeApplication
        get() = application as NativeApplication

    private val manager: NotificationManager
        get() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private val connectivity: ConnectivityManager
        get() = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent is a system restart of this sticky service, so the owner comes back from
        // the stored request. Missing extras become empty strings, and any pair that fails valid()
        // yields null.
        val requested = if (intent == null) {
            app.backgroundNotifications.requestedOwner()
        } else {
            BackgroundNoticeOwner(
                intent.getStringExtra("backgroundUser").orEmpty(),
                intent.getStringExtra("backgroundOwner").orEmpty(),
            ).takeIf { it.valid() }
        }
        // Keep serving the current owner while it can still be restored.
        val current = owner
        // A different request does not replace a restorable current owner. It is ignored and this
        // start id is left running.
        if (
            current != null &&
            current != requested &&
            app.backgroundNotifications.canRestore(current)
        ) return START_STICKY
        if (requested == null || !app.backgroundNotifications.canRestore(requested)) {
            // stopSelf(startId) only stops the service if this is the latest start request, so a
            // newer pending start is not cut off.
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // Same owner already watched: skip the foreground start and the registrations and just
        // re-evaluate.
        if (owner == requested && watch != null) {
            refresh()
            return START_STICKY
        }
        owner = requested
        lastNotice = null
        // startForeground can throw a RuntimeException on newer Android versions. That case is
        // reported to the user and the service stops instead of crashing.
        try {
            val startupNotice = notice(
                requested,
                BackgroundNoticePhase.STARTING,
                "Restoring your connection",
            )
            // From API 34 the foreground service type must be given explicitly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(
                    7112,
                    startupNotice,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
                )
            } else {
                @Suppress("DEPRECATION")
                startForeground(7112, startupNotice)
            }
        } catch (_: RuntimeException) {
            app.backgroundNotifications.failed(
                "Android could not show the background connection. Check notification permissions and retry.",
            )
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // Reported only after the foreground start has succeeded.
        app.backgroundNotifications.started(requested)

        if (!networkRegistered) {
            // Failure is swallowed and the flag stays false. A later start will try again, and
            // onDestroy will not unregister a callback that was never registered.
            try {
                connectivity.registerDefaultNetworkCallback(networkCallback)
                networkRegistered = true
            } catch (_: RuntimeException) {
            }
        }
        if (!receiverRegistered) {
            // Doze and battery-saver changes both only trigger a re-evaluation. refresh itself
            // reads only the Doze state.
            val filter = IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED).apply {
                addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // NOT_EXPORTED stops other apps from delivering broadcasts to this receiver.
                registerReceiver(powerReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("DEPRECATION")
                registerReceiver(powerReceiver, filter)
            }
            receiverRegistered = true
        }
        if (watch == null) {
            watch = scope.launch {
                // combine emits once all five flows have values and again on any change. The
                // values are dropped, because refresh reads the current state itself.
                combine(
                    app.account.state,
                    app.rooms.state,
                    app.presence.state,
                    app.accountSync.state,
                    app.backgroundNotifications.revision,
                ) { _, _, _, _, _ -> Unit }.collect { refresh() }
            }
        }
        // Also covers a start that switches owner while the watch already exists.
        refresh()
        return START_STICKY
    }

    private fun refresh() {
        val activeOwner = owner ?: return
        if (!app.backgroundNotifications.canRestore(activeOwner)) {
            stopSelf()
            return
        }
        if (!app.backgroundNotifications.allowed()) {
            app.backgroundNotifications.failed(
                "Android has blocked the background connection notification.",
            )
            stopSelf()
            return
        }
        val account = app.account.state.value
        val power = getSystemService(Context.POWER_SERVICE) as PowerManager
        val deviceAsleep = power.isDeviceIdleMode
        // Counts as battery-restricted only during Doze when the app is not exempt from battery
        // optimizations. Battery saver alone does not count.
        val suppressedByOsPowerFeature = deviceAsleep &&
            !power.isIgnoringBatteryOptimizations(packageName)
        // A missing active network gives null capabilities, which compares as offline.
        val online = connectivity
            .getNetworkCapabilities(connectivity.activeNetwork)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        if (account.status == SessionState.Status.SIGNED_IN) retryDelay = 0L
        val recoveryNeeded = account.status == SessionState.Status.UNREACHABLE ||
            (
                account.status == SessionState.Status.SIGNED_IN &&
                    !app.rooms.state.value.connected
                )
        // Example: while UNREACHABLE, each retry uses backgroundRetryDelay(previous delay). When
        // SIGNED_IN but rooms are disconnected, the delay is a fixed 60 s. No retry is scheduled
        // while offline.
        if (recoveryNeeded && online && restoreRetry == null) {
            retryDelay = if (account.status == SessionState.Status.SIGNED_IN) {
                60_000L
            } else {
                backgroundRetryDelay(retryDelay)
            }
            restoreRetry = scope.launch {
                delay(retryDelay)
                val latest = app.account.state.value
                // State may have changed during the delay, so recovery need and restorability are
                // checked again before validate().
                if (
                    app.backgroundNotifications.canRestore(activeOwner) &&
                    (
                        latest.status == SessionState.Status.UNREACHABLE ||
                            (
                                latest.status == SessionState.Status.SIGNED_IN &&
                                    !app.rooms.state.value.connected
                                )
                        )
                ) {
                    app.account.validate()
                }
                // Cleared before refresh so that refresh can schedule the next attempt, which
                // keeps retryDelay growing while still unreachable.
                restoreRetry = null
                refresh()
            }
        }
        val phase = backgroundNoticePhase(
            restoring = account.status == SessionState.Status.CHECKING,
            connected = app.rooms.state.value.connected,
            network = online,
            batteryRestricted = suppressedByOsPowerFeature,
        )
        // Phase-specific texts take priority. Only the remaining phases show do-not-disturb, then
        // sync readiness, then the normal active text.
        val detail = when {
            phase == BackgroundNoticePhase.STARTING -> "Restoring your account"
            phase == BackgroundNoticePhase.BATTERY_PAUSED ->
                "Android battery saving may delay alerts"
            phase == BackgroundNoticePhase.OFFLINE -> "Waiting for internet"
            phase == BackgroundNoticePhase.RECONNECTING -> "Waiting for a secure connection"
            app.presence.state.value.preference == "do_not_disturb" ->
                "Do not disturb is on; alerts are silenced"
            !app.accountSync.state.value.notificationsReady ->
                "Syncing notification preferences"
            else -> "Background connection active"
        }
        // Reported on every refresh, even when the notification itself stays the same.
        app.backgroundNotifications.update(activeOwner, phase)
        val noticeKey = phase to detail
        // Skips reposting when neither phase nor text changed.
        if (lastNotice == noticeKey) return
        try {
            manager.notify(
                7112,
                notice(activeOwner, phase, detail),
            )
            // Recorded only after a successful post.
            lastNotice = noticeKey
        } catch (_: RuntimeException) {
            app.backgroundNotifications.failed(
                "Connection status could not be shown. Check Android notification settings.",
            )
            stopSelf()
        }
    }

    /**
     * Both PendingIntents use request code 0, but their data URIs embed the user and session hash,
     * so intents for different owners stay distinct. FLAG_UPDATE_CURRENT refreshes the extras when
     * the same owner's intent is reused.
     */
    private fun notice(
        expected: BackgroundNoticeOwner,
        phase: BackgroundNoticePhase,
        detail: String,
    ): Notification {
        val openSettings = PendingIntent.getActivity(
            this,
            0,
            Intent(this, AccountSettingsActivity::class.java)
                .setAction("ir.alrelix.mobile.BACKGROUND_SETTINGS")
                .setData(
                    Uri.parse(
                        "zand-background://settings/" +
                            "${expected.userId}/${expected.sessionHash}",
                    ),
                )
                .putExtra("page", "alerts")
                .putExtra("backgroundUser", expected.userId)
                .putExtra("backgroundOwner", expected.sessionHash),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // The Stop action sends a broadcast to BackgroundNotificationStopReceiver carrying the
        // same owner extras the service reads on start.
        val stop = PendingIntent.getBroadcast(
            this,
            0,
            Intent(this, BackgroundNotificationStopReceiver::class.java)
                .setData(
                    Uri.parse(
                        "zand-background://stop/" +
                            "${expected.userId}/${expected.sessionHash}",
                    ),
                )
                .putExtra("backgroundUser", expected.userId)
                .putExtra("backgroundOwner", expected.sessionHash),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // setOnlyAlertOnce keeps the frequent notify updates under this id from alerting again.
        return Notification.Builder(this, "zand_background_notifications_v1")
            .setSmallIcon(R.drawable.bell)
            .setColor(0xFF5B8CFF.toInt())
            .setContentTitle(phase.title)
            .setContentText(detail)
            .setContentIntent(openSettings)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setCategory(Notification.CATEGORY_SERVICE)
            .addAction(Notification.Action.Builder(null, "Stop", stop).build())
            .build()
    }

    override fun onDestroy() {
        // The scope is cancelled first so no queued refresh or retry runs after teardown.
        // Unregistering is wrapped in runCatching so a failure there cannot skip the remaining
        // cleanup.
        scope.cancel()
        if (networkRegistered) runCatching { connectivity.unregisterNetworkCallback(networkCallback) }
        if (receiverRegistered) runCatching { unregisterReceiver(powerReceiver) }
        stopForeground(STOP_FOREGROUND_REMOVE)
        // owner may be null here if no start ever succeeded.
        app.backgroundNotifications.stopped(owner)
        owner = null
        super.onDestroy()
    }
}
