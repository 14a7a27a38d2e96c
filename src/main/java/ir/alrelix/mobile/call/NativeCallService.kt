/*
 * Runs the foreground service that owns one NativeMediaEngine for the accepted media grant and
 * turns intent actions into engine calls. onStartCommand rejects notification commands whose
 * ticket no longer matches, then dispatches each action. Each handler first rebuilds a scoped
 * request from the extras and checks it against the signed-in user, the current grant and the call
 * state the sender expected, and stops an idle service when the check fails. connect() creates the
 * engine, publishes a connecting snapshot, enters the foreground and launches the connect with its
 * collectors under one job; release() cancels that job, closes the engine and leaves the
 * foreground. engine, grant and started are shared by every handler, and current() guards each
 * coroutine result so that work finishing for a replaced engine or session changes nothing.
 */
package ir.alrelix.mobile.call

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.content.IntentCompat
import ir.alrelix.mobile.NativeApplication
import ir.alrelix.mobile.NativeCallSnapshot
import ir.alrelix.mobile.R
import ir.alrelix.mobile.data.RoomMediaGrant
import ir.alrelix.mobile.media.CallIntent
import ir.alrelix.mobile.media.CameraPreference
import ir.alrelix.mobile.media.CameraQuality
import ir.alrelix.mobile.media.LabEndpoint
import ir.alrelix.mobile.media.NativeMediaEngine
import ir.alrelix.mobile.media.PhoneMediaEndpoint
import ir.alrelix.mobile.media.ScreenPreference
import ir.alrelix.mobile.media.ScreenQuality
import ir.alrelix.mobile.media.StreamPresence
import ir.alrelix.mobile.media.runScreenShare
import ir.alrelix.mobile.network.StageAuthority
import ir.alrelix.mobile.notifications.CallNotificationIntents
import ir.alrelix.mobile.notifications.MediaNoticeTicket
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * The foreground service behind a voice room or direct call: it owns the call's media engine (the
 * LiveKit room), keeps the process alive while connected, and carries out the call actions of the
 * dock, the live video screen and the call notification. Every command is checked against the
 * signed-in user, the current media grant and the state the sender saw, so a stale command does
 * nothing.
 */
class NativeCallService : Service() {
    internal val app: NativeApplication get() = application as NativeApplication
    /**
     * Main.immediate keeps the coroutines on the main thread alongside onStartCommand, so engine,
     * grant and started are read and written from one thread; SupervisorJob keeps one failing
     * child from cancelling its siblings.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Non-null only between connect() and release(); current() tells engines apart by identity.
     */
    internal var engine: NativeMediaEngine? = null
    /**
     * The grant the current engine connected with; current() compares its voiceSessionId.
     */
    internal var grant: RoomMediaGrant? = null
    // True from an accepted connect until disconnect: the service is in the foreground for a call.
    internal var started = false
    // The connect and the collectors of the current engine.
    private var connection: Job? = null
    private val manager get() = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // IMPORTANCE_LOW, with sound and vibration turned off, keeps the ongoing call notification
        // silent.
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "Voice and calls", NotificationManager.IMPORTANCE_LOW).apply {
            setSound(null, null)
            enableVibration(false)
        })
        // A grant that ends or changes session ends the connection; room snapshots carry moderator
        // mutes.
        scope.launch { app.mediaGrant.collect(GrantChangeCollector(this@NativeCallService)) }
        scope.launch { app.rooms.state.collect(RoomSnapshotCollector(this@NativeCallService)) }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent carries no action, so the service stops unless a call is running.
        val command = intent ?: return stopIdle()
        // Commands from the call notification carry its ticket, which must still match the
        // session and the grant it was posted for.
        val notice = command.hasExtra(CallNotificationIntents.MEDIA_MARKER)
        // A missing ticket gives null, and the != true test rejects it just like a ticket that no
        // longer matches.
        if (notice && CallNotificationIntents.mediaTicket(command)?.matches(app.account.state.value.session, app.mediaGrant.value) != true) {
            return stopIdle()
        }
        when (val action = command.action) {
            CONNECT -> connectCommand(command)
            MUTE, DEAFEN -> intentCommand(command, action)
            LEAVE -> leaveCommand(command)
            CAMERA -> cameraCommand(command)
            SCREEN_START -> screenStartCommand(command)
            SCREEN_STOP -> screenStopCommand(command, notice)
            CAMERA_CONFIG, SCREEN_CONFIG -> configCommand(command, action == CAMERA_CONFIG)
            else -> return stopIdle()
        }
        // START_NOT_STICKY asks the system not to recreate the service with a null intent after
        // killing it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Stopped by the system while connected: the call goes back to idle.
        if (started) disconnect() else release()
        // Cancelling the scope after the call is torn down also ends the grant and room collectors
        // launched in onCreate.
        scope.cancel()
        super.onDestroy()
    }

    private fun stopIdle(): Int {
        // While a call is running the service stays alive, so a rejected command never stops it.
        if (!started) stopSelf()
        return START_NOT_STICKY
    }

    private fun scopedCall(command: Intent, action: String): ScopedCallAction? {
        // Both expected flags must be present; the default values below only satisfy the API.
        if (!command.hasExtra("expectedMuted") || !command.hasExtra("expectedDeafened")) return null
        val request = ScopedCallAction(
            command.getStringExtra("userId") ?: return null,
            command.getStringExtra("roomId") ?: return null,
            command.getStringExtra("leaseId") ?: return null,
            action,
            CallIntent(command.getBooleanExtra("expectedMuted", true), command.getBooleanExtra("expectedDeafened", false)),
        )
        // The request's matches() decides against the session's user, the current grant and the
        // current call intent; a command built for an older state yields null.
        return request.takeIf { it.matches(app.account.state.value.session?.userId, app.mediaGrant.value, app.callState.value.intent) }
    }

    /**
     * The notification's stop-sharing button carries no expected flag; it is only shown while
     * sharing.
     */
    private fun scopedCapture(command: Intent, camera: Boolean, notice: Boolean = false): ScopedCaptureAction? {
        // expected is the enabled state the sender saw: the extra when present, true for a
        // notification stop, and otherwise the command is rejected.
        val expected = when {
            command.hasExtra("expectedCaptureEnabled") -> command.getBooleanExtra("expectedCaptureEnabled", false)
            notice -> true
            else -> return null
        }
        val request = ScopedCaptureAction(
            command.getStringExtra("userId") ?: return null,
            command.getStringExtra("roomId") ?: return null,
            command.getStringExtra("leaseId") ?: return null,
            camera,
            expected,
        )
        val call = app.callState.value
        // The current camera and sharing flags are passed so that matches() can compare them with
        // what the sender expected.
        return request.takeIf { it.matches(app.account.state.value.session?.userId, app.mediaGrant.value, call.camera, call.sharing) }
    }

    /**
     * Both the engine identity and the voice session must still match, so a later reconnect with a
     * new engine fails the check for work begun on the old one.
     */
    private fun current(media: NativeMediaEngine, joined: RoomMediaGrant) =
        engine === media && grant?.voiceSessionId == joined.voiceSessionId

    private fun connectCommand(command: Intent) {
        val next = app.mediaGrant.value
        if (scopedCall(command, CONNECT) == null || next == null) {
            // A service started for a connect must enter the foreground, even to stop at once.
            if (!started) runCatching { startMediaForeground(false) }
            stopIdle()
            return
        }
        // The same session keeps its connection unless it failed.
        if (started && engine != null && grant?.sameSession(next) == true && app.callState.value.status != "failed") return
        // Every other case, including a different session or a failed one, replaces the engine.
        connect(next)
    }

    private fun connect(joined: RoomMediaGrant) {
        // Any previous engine is dropped first, so the service holds at most one engine.
        release()
        val media = try {
            NativeMediaEngine(
                this,
                validateEndpoint = if (app.authority is StageAuthority) LabEndpoint::validate else PhoneMediaValidator(PhoneMediaEndpoint),
            )
        } catch (error: Exception) {
            failed("Voice could not start. Retry when ready.")
            return
        }
        // Moderator mute applies only to rooms, and only when the room state's current room is the
        // joined one and lists this user.
        val moderated = joined.kind == "room" &&
            app.rooms.state.value.current?.takeIf { it.id == joined.roomId }?.moderatorMuted?.contains(joined.userId) == true
        engine = media
        grant = joined
        started = true
        app.activeMedia.value = media
        // The new snapshot keeps only the user's mute intent from the previous call state and
        // starts as connecting.
        app.mutableCall.value = NativeCallSnapshot(
            status = "connecting",
            name = joined.name,
            intent = app.callState.value.intent,
            moderatorMuted = moderated,
        )
        try {
            // The foreground is entered before the connect starts; the microphone type is
            // requested only when the intent enables the microphone.
            startMediaForeground(app.callState.value.intent.microphoneEnabled)
        } catch (error: Exception) {
            release()
            failed("Voice could not start in the background. Open Zand and retry.")
            return
        }
        // The collectors run as children of connection, so when release() cancels it they stop
        // together with the connect.
        connection = scope.launch {
            launch { collectConnectEvents(media, joined) }
            launch { connectPresence(this@NativeCallService, media, joined) }
            launch { watchCameraFailures(this@NativeCallService, media, joined) }
            try {
                // Audio settings, moderator mute and intent are applied before connect, so the
                // engine holds them before joining.
                app.audioSettings.let { settings -> media.configureAudio(settings.get(joined.userId), settings.people(joined.userId)) }
                media.setModeratorMuted(moderated)
                media.setIntent(app.callState.value.intent)
                media.connect(joined.endpoint, joined.token)
            } catch (error: CancellationException) {
                // Cancellation is rethrown, so a release() that cancels this job is not reported
                // as a failure.
                throw error
            } catch (error: Exception) {
                // A failure on an engine that has already been replaced is ignored, so it cannot
                // tear down the newer call.
                if (!current(media, joined)) return@launch
                if (joined.kind == "dm") directReadyOne(this@NativeCallService, joined)
                release()
                failed("Voice could not connect. Retry when ready.")
                return@launch
            }
            if (!current(media, joined)) return@launch
            // Microphone state by identity, including the local participant; participants without
            // an identity are dropped, and at most 200 entries are kept.
            val microphones = (media.room.remoteParticipants.values.toList() + media.room.localParticipant)
                .mapNotNull { participant -> participant.identity?.value?.to(participant.isMicrophoneEnabled) }
                .take(200)
                .toMap()
            app.mutableCall.value = app.callState.value.connected(microphones, media.streamPresence.value)
            publishMediaState()
            updateNotification()
            if (joined.kind == "dm") directReadyTwo(this@NativeCallService, joined)
        }
    }

    // Drops the engine and the foreground; the call state is left to the caller.
    private fun release() {
        // Captured before engine is cleared, so it can still be compared with activeMedia and
        // closed.
        val media = engine
        connection?.cancel()
        connection = null
        engine = null
        grant = null
        started = false
        // activeMedia is cleared only while it still points at this engine.
        if (app.activeMedia.value === media) app.activeMedia.value = null
        // A close that throws is ignored, so the foreground is still removed.
        runCatching { media?.close() }
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    private fun failed(message: String) {
        // The failed snapshot keeps only the user's intent and the message.
        app.mutableCall.value = NativeCallSnapshot(status = "failed", intent = app.callState.value.intent, error = message)
        stopSelf()
    }

    /** Ends the connection: the call goes back to idle with the user's own mute intent kept. */
    internal fun disconnect() {
        release()
        app.mutableCall.value = NativeCallSnapshot(intent = app.callState.value.intent)
        stopSelf()
    }

    private fun publishMediaState() {
        val call = app.callState.value
        // The microphone counts as muted whenever the intent cannot publish under the current
        // moderator mute.
        app.publishMediaState(!call.intent.canPublishMicrophone(call.moderatorMuted), call.intent.deafened, call.camera)
    }

    private fun intentCommand(command: Intent, action: String) {
        val request = scopedCall(command, action) ?: return run { stopIdle() }
        val next = request.next
        // The intent is stored even without an engine, and connect() reads it from the call state,
        // so a mute set before a call applies to the next connect.
        app.mutableCall.value = app.callState.value.copy(intent = next, error = null)
        val media = engine ?: return run { stopIdle() }
        val joined = grant ?: return
        scope.launch {
            try {
                media.setIntent(next)
                if (!current(media, joined)) return@launch
                // Only a connected call publishes its state; while connecting, connect() publishes
                // once it succeeds.
                if (app.callState.value.status == "connected") publishMediaState()
                // The microphone foreground type follows the intent, so the foreground is set
                // again after a mute change.
                captureChanged()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                if (current(media, joined)) app.mutableCall.value = app.callState.value.copy(
                    error = "Microphone state could not be applied. Your own mute setting was kept.",
                )
            }
        }
    }

    private fun leaveCommand(command: Intent) {
        if (scopedCall(command, LEAVE) == null) return run { stopIdle() }
        // The service's own grant is used first, and the app's grant when nothing is connected.
        val joined = grant ?: app.mediaGrant.value ?: return run { stopIdle() }
        val session = app.account.state.value.session
        // The grant goes first, so nothing connects it again once the call is idle.
        if (joined.kind == "room") {
            app.rooms.leave()
        } else if (session != null) {
            // The application's scope, because this service stops meanwhile.
            app.scope.launch { app.directCalls.finish(joined.roomId, session.token) }
        }
        disconnect()
    }

    private fun captureBusy(media: NativeMediaEngine, joined: RoomMediaGrant, busy: Boolean, error: String? = null) {
        // Writes only for the current engine and session, and replaces the error as well, so
        // clearing busy without a message also clears an older error.
        if (current(media, joined)) app.mutableCall.value = app.callState.value.copy(captureBusy = busy, error = error)
    }

    // The foreground types and the notification follow the camera and screen in use.
    private fun captureChanged() {
        if (!started) return
        // A refused foreground change is ignored, and the notification is still refreshed.
        runCatching { startMediaForeground(app.callState.value.intent.microphoneEnabled) }
        updateNotification()
    }

    private fun cameraCommand(command: Intent) {
        val request = scopedCapture(command, camera = true) ?: return run { stopIdle() }
        val media = engine ?: return
        val joined = grant ?: return
        // Ignored unless the call is connected and no camera or screen change is in progress, so
        // two toggles never overlap.
        if (app.callState.value.status != "connected" || app.callState.value.captureBusy) return
        // The toggle goes to the opposite of what the sender saw: an expected false turns the
        // camera on.
        val enabled = !request.expectedEnabled
        captureBusy(media, joined, true)
        scope.launch {
            try {
                // Turning the camera on needs the camera foreground type before capture begins;
                // turning it off leaves the type until captureChanged() recomputes it.
                if (enabled) foreground(app.callState.value.intent.microphoneEnabled, true, app.callState.value.sharing)
                media.setCamera(enabled)
                if (!current(media, joined)) return@launch
                app.mutableCall.value = app.callState.value.copy(camera = enabled, captureBusy = false, error = null)
                publishMediaState()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                captureBusy(media, joined, false, if (enabled) "Camera could not start. Close other camera apps and retry. Voice is unchanged."
                    else "Camera could not stop. Retry. Voice is unchanged.")
            }
            // Runs after success and failure alike, so the foreground types follow the final
            // camera state.
            if (current(media, joined)) captureChanged()
        }
    }

    private fun screenStartCommand(command: Intent) {
        val request = scopedCapture(command, camera = false) ?: return run { stopIdle() }
        // Without the projection result intent the command is dropped.
        val projection = IntentCompat.getParcelableExtra(command, "projection", Intent::class.java) ?: return
        val media = engine ?: return
        val joined = grant ?: return
        // Only a sender that saw sharing off may start a share.
        if (request.expectedEnabled || app.callState.value.status != "connected" || app.callState.value.captureBusy) return
        captureBusy(media, joined, true)
        // Called when the system ends the capture.
        val stopped = ScreenLambda(this, media, joined.voiceSessionId)
        scope.launch {
            val shared = try {
                // Media projection needs the foreground type before capture starts.
                foreground(app.callState.value.intent.microphoneEnabled, app.callState.value.camera, true)
                coroutineScope { media.runScreenShare(this, projection, notification()) { stopped() } }
                true
            } catch (error: CancellationException) {
                // A stop while the share starts cancels only the start.
                ensureActive()
                // Reached only while the outer coroutine is still active, meaning just the inner
                // start was cancelled.
                captureBusy(media, joined, false)
                false
            } catch (_: Exception) {
                captureBusy(media, joined, false, "Screen sharing could not start. Voice is unchanged.")
                false
            }
            // The sharing flag is set only for the engine and session that started the share.
            if (shared && current(media, joined)) {
                app.mutableCall.value = app.callState.value.copy(sharing = true, captureBusy = false, error = null)
                try {
                    app.publishScreenSharing(true)
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    // The room did not accept the share, so it stops here too.
                    media.stopScreenShare()
                    stopScreenSharing(media, joined.voiceSessionId)
                    captureBusy(media, joined, false, "Screen sharing is not available here now. Voice is unchanged.")
                }
            }
            // As with the camera, the foreground types are recomputed whatever the outcome.
            if (current(media, joined)) captureChanged()
        }
    }

    private fun screenStopCommand(command: Intent, notice: Boolean) {
        val request = scopedCapture(command, camera = false, notice) ?: return run { stopIdle() }
        val media = engine ?: return
        val joined = grant ?: return
        // A stop is accepted only from a sender that saw sharing on; a notification stop counts as
        // one.
        if (!request.expectedEnabled) return
        // Capture stops on the engine at once; the shared state is cleaned up in the coroutine.
        media.stopScreenShare()
        scope.launch {
            stopScreenSharing(media, joined.voiceSessionId)
            if (current(media, joined)) captureChanged()
        }
    }

    private fun configCommand(command: Intent, camera: Boolean) {
        val capture = scopedCapture(command, camera) ?: return run { stopIdle() }
        val media = engine ?: return
        val joined = grant ?: return
        // A missing revision becomes -1. ScopedPublishingAction checks the revision against the
        // engine's current publishing revision, so settings chosen for an older publishing state
        // are dropped.
        val revision = command.getLongExtra("publishingRevision", -1L)
        val call = app.callState.value
        if (call.status != "connected" || !ScopedPublishingAction(capture, revision).matches(
                app.account.state.value.session?.userId, app.mediaGrant.value, call.camera, call.sharing, media.publishing.value.revision,
            )
        ) return
        scope.launch {
            try {
                if (camera) {
                    // An unknown quality string ends the command without reporting an error.
                    val quality = CameraQuality.parse(command.getStringExtra("quality")) ?: return@launch
                    media.configureCamera(CameraPreference(command.getBooleanExtra("front", true), command.getBooleanExtra("mirror", true), quality), revision)
                } else {
                    val quality = ScreenQuality.parse(command.getStringExtra("quality")) ?: return@launch
                    media.configureScreen(ScreenPreference(quality, command.getBooleanExtra("deviceAudio", false)), revision)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                if (current(media, joined)) app.mutableCall.value = app.callState.value.copy(
                    error = if (camera) "Camera settings could not be applied. Voice is unchanged." else "Screen settings could not be applied. Voice is unchanged.",
                )
            }
        }
    }

    /** May throw when Android does not allow the foreground service now; callers catch it. */
    internal fun startMediaForeground(microphone: Boolean) =
        foreground(microphone, app.callState.value.camera, app.callState.value.sharing)

    private fun foreground(microphone: Boolean, camera: Boolean, screen: Boolean) {
        val notification = notification()
        // Below API R the foreground starts without explicit types.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return startForeground(ID, notification)
        // Types add up bit by bit: for example, microphone plus screen gives MICROPHONE or
        // MEDIA_PROJECTION, and camera alone gives CAMERA.
        var types = 0
        if (microphone) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        if (camera) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
        if (screen) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
        // With nothing captured the manifest's types apply.
        if (types == 0) startForeground(ID, notification) else startForeground(ID, notification, types)
    }

    internal fun updateNotification() {
        // Skipped when no call is running, so no notification is posted after release().
        if (started) manager.notify(ID, notification())
    }

    private fun notification(): Notification {
        val call = app.callState.value
        val joined = grant
        // An error replaces the status text; otherwise moderator mute comes before the connection
        // state, so a connected call muted by a moderator reads "Muted by moderator".
        val status = call.error ?: when {
            call.moderatorMuted -> "Muted by moderator"
            call.status == "connected" -> if (call.intent.microphoneEnabled) "Voice connected" else "Voice connected · Muted"
            call.status == "recovering" -> "Reconnecting voice"
            call.status == "failed" -> "Voice disconnected"
            else -> "Connecting voice"
        }
        val builder = Notification.Builder(this, CHANNEL)
            .setSmallIcon(if (call.intent.microphoneEnabled) R.drawable.mic else R.drawable.mic_off)
            .setContentTitle(joined?.name?.takeIf { it.isNotBlank() } ?: "Zand voice")
            .setContentText(status)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setCategory(Notification.CATEGORY_CALL)
        packageManager.getLaunchIntentForPackage(packageName)?.let { open ->
            builder.setContentIntent(PendingIntent.getActivity(this, ID, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        }
        if (joined == null) return builder.build()
        // Action buttons need a valid ticket made from the grant; without one the notification has
        // no buttons, and a tap can only open the app.
        val ticket = MediaNoticeTicket.create(joined)?.takeIf(MediaNoticeTicket::valid) ?: return builder.build()
        // Each button carries the ticket and the action, together with the intent's muted and
        // deafened flags as they stand when the notification is built.
        fun button(label: String, action: String) = builder.addAction(Notification.Action.Builder(
            null, label, CallNotificationIntents.media(this, ticket, action, call.intent.muted, call.intent.deafened),
        ).build())
        button(if (call.intent.muted) "Unmute" else "Mute", MUTE)
        button(if (call.intent.deafened) "Undeafen" else "Deafen", DEAFEN)
        // The stop button appears only while sharing, which is why scopedCapture treats a
        // notification stop as expecting sharing on.
        if (call.sharing) button("Stop sharing", SCREEN_STOP)
        button(if (joined.kind == "dm") "End call" else "Leave", LEAVE)
        return builder.build()
    }

    /** Media went away and LiveKit is reconnecting: the call hears the media is not ready. */
    internal suspend fun reconnectDmCall(grant: RoomMediaGrant) {
        // Each DM handler acts only for the engine and session it was given, ignoring events from
        // a replaced call.
        val media = engine ?: return
        if (!current(media, grant)) return
        directReadyOne(this, grant)
    }

    internal suspend fun handleDmReconnected(grant: RoomMediaGrant) {
        val media = engine ?: return
        if (!current(media, grant)) return
        directReadyTwo(this, grant)
    }

    /** The room ended; the call hears so and is checked again, and a connect from the dock can retry. */
    internal suspend fun handleDmDisconnected(grant: RoomMediaGrant) {
        val media = engine ?: return
        if (!current(media, grant)) return
        directReadyThree(this, grant)
        // The direct-call list is refreshed after the call has been told.
        app.directCalls.refresh()
    }

    companion object {
        const val CONNECT = "ir.alrelix.native.CONNECT"
        const val MUTE = "ir.alrelix.native.MUTE"
        const val DEAFEN = "ir.alrelix.native.DEAFEN"
        const val LEAVE = "ir.alrelix.native.LEAVE"
        const val CAMERA = "ir.alrelix.native.CAMERA"
        const val CAMERA_CONFIG = "ir.alrelix.native.CAMERA_CONFIG"
        const val SCREEN_START = "ir.alrelix.native.SCREEN_START"
        const val SCREEN_CONFIG = "ir.alrelix.native.SCREEN_CONFIG"
        const val SCREEN_STOP = "ir.alrelix.native.SCREEN_STOP"
        /**
         * Notification channel settings are stored under this id, so a different id creates a
         * separate channel.
         */
        private const val CHANNEL = "zand_calls_v1"
        /**
         * One id serves startForeground, notify and the content PendingIntent's request code, so
         * each update replaces the same notification.
         */
        private const val ID = 7301

        /** The system ended the screen capture of this engine and voice session. */
        internal fun screenLambda3(service: NativeCallService, engine: NativeMediaEngine, text: String): Any? =
            service.scope.launch {
                // Runs in the service scope, so it ends with the service; captureChanged() follows
                // only while this engine is still the current one.
                service.stopScreenSharing(engine, text)
                if (service.engine === engine) service.captureChanged()
            }
    }
}
