/*
 * Hosts the full-screen live video of an ongoing call, with camera and screen controls, publishing
 * options, a stream picker and audio output routing. At creation the screen binds itself to the
 * session token and voice lease current then, every handler checks ownsCall before acting, and the
 * activity finishes once either changes. Each capture or permission step is held as a scoped
 * request of user, room, lease and expected enabled state, plus a publishing revision where
 * settings are involved. The request waits in a pending field across the system dialog and across
 * recreation, and is revalidated when the result arrives. Accepted requests become intents started
 * on NativeCallService, while state flows collected from onStart to onStop redraw the controls.
 */
package ir.alrelix.mobile

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.WindowInsets
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import ir.alrelix.mobile.call.NativeCallService
import ir.alrelix.mobile.call.ScopedAudioRoute
import ir.alrelix.mobile.call.ScopedCaptureAction
import ir.alrelix.mobile.call.ScopedPublishingAction
import ir.alrelix.mobile.media.CameraPreference
import ir.alrelix.mobile.media.DeviceAudioStatus
import ir.alrelix.mobile.media.NativeMediaEngine
import ir.alrelix.mobile.media.PublishingSnapshot
import ir.alrelix.mobile.media.ScreenPreference
import ir.alrelix.mobile.notifications.notificationOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class VideoActivity : LiveVideoHostActivity() {
    private val app: NativeApplication get() = application as NativeApplication
    /**
     * Re-read from the application's activeMedia flow on each access and may be null; code that
     * needs one engine over time keeps it in a local, as publishingOptions does with its identity
     * check.
     */
    private val media: NativeMediaEngine? get() = app.activeMedia.value
    /**
     * Owner identity fixed in onCreate, taken from the saved bundle or else derived from the
     * session current at creation.
     */
    private var ownerFingerprint: String? = null
    /**
     * Session token compared by ownsCall; it is not saved, so after recreation it is reread from
     * the session current in onCreate.
     */
    private var ownerToken: String? = null
    /**
     * Voice session id of the grant this screen was opened for; the saved value wins over the
     * current grant, so a recreated screen still refuses a newer lease.
     */
    private var ownedLease: String? = null
    private lateinit var ui: DesignSystem
    private lateinit var controls: LinearLayout
    private lateinit var captureStatus: TextView
    private lateinit var streamName: TextView
    private var dialog: Dialog? = null
    private var audioRoutes: AudioRouteSheet? = null
    private var publishingSheet: PublishingOptionsSheet? = null
    /**
     * Each pending field holds the request that launched a system dialog and is cleared when its
     * result comes back; while non-null it also blocks launching another request of that kind.
     */
    private var pendingCamera: ScopedCaptureAction? = null
    private var pendingProjection: ScopedCaptureAction? = null
    private var pendingBluetooth: ScopedAudioRoute? = null
    private var pendingPreview: ScopedPublishingAction? = null
    /**
     * reopenPreview and enableDeviceAudio park a granted request until the activity is resumed,
     * where resumePublishing consumes them, so sheets are only shown in the foreground.
     */
    private var reopenPreview: ScopedPublishingAction? = null
    private var pendingDeviceAudio: ScopedPublishingAction? = null
    private var enableDeviceAudio: ScopedPublishingAction? = null
    /**
     * Set after a Bluetooth permission result so the audio route sheet is shown again at the next
     * resume.
     */
    private var reopenRoutes = false
    /**
     * Lives from onStart to onStop; the SupervisorJob keeps one failing collector from cancelling
     * the others.
     */
    private var scope: CoroutineScope? = null
    /**
     * True only between onResume and onPause; gates the deferred reopening of sheets.
     */
    private var resumed = false
    /**
     * Camera permission result for the camera toggle and the sheet's enable action; the stored
     * request must still pass valid, so a grant arriving after the call, lease or camera state
     * moved on is dropped without feedback.
     */
    private val cameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val requested = pendingCamera ?: return@registerForActivityResult
        pendingCamera = null
        if (!valid(requested)) return@registerForActivityResult
        if (granted) captureAction("ir.alrelix.native.CAMERA", requested)
        else captureFeedback("Camera permission denied. Voice is unchanged.")
    }
    /**
     * The screen capture consent Intent must be forwarded to the service as the projection extra,
     * so an OK result without data is treated as a cancellation.
     */
    private val projectionPermission =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val requested = pendingProjection ?: return@registerForActivityResult
            pendingProjection = null
            if (!valid(requested)) return@registerForActivityResult
            val data = result.data
            if (result.resultCode == RESULT_OK && data != null)
                captureAction("ir.alrelix.native.SCREEN_START", requested, data)
            else captureFeedback("Screen sharing was cancelled. Voice is unchanged.")
        }
    /**
     * The grant flag is not read: granted or denied, a request that still matches the session,
     * grant and call status only schedules the route sheet to open again.
     */
    private val bluetooth = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        val request = pendingBluetooth
        pendingBluetooth = null
        if (!ownsCall() || request == null || !request.matches(
                app.account.state.value.session,
                app.mediaGrant.value,
                app.callState.value.status,
            )
        ) return@registerForActivityResult
        reopenRoutes = true
        // Opens the sheet now if resumed; otherwise onResume does it through the same flag.
        resumeRoutes()
    }
    /**
     * Preview permission asked from the publishing sheet; on grant the request is parked in
     * reopenPreview and the camera sheet reopens with autoPreview once resumed.
     */
    private val previewPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val requested = pendingPreview ?: return@registerForActivityResult
        pendingPreview = null
        if (!valid(requested)) return@registerForActivityResult
        if (granted) { reopenPreview = requested; resumePublishing() }
        else captureFeedback("Camera permission denied. Voice is unchanged.")
    }
    /**
     * RECORD_AUDIO gates device audio for screen sharing; on grant, resumePublishing sends the
     * screen settings with deviceAudio on and reopens the screen options.
     */
    private val deviceAudioPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val requested = pendingDeviceAudio ?: return@registerForActivityResult
            pendingDeviceAudio = null
            if (!valid(requested)) return@registerForActivityResult
            if (granted) { enableDeviceAudio = requested; resumePublishing() }
            else captureFeedback(getString(R.string.capture_audio_permission))
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = DesignSystem(this)
        val session = app.account.state.value.session
        // Saved values take priority over current ones, so after rotation or process death the
        // screen stays bound to its first owner and lease instead of adopting newer ones.
        ownerFingerprint = savedInstanceState?.getString("videoOwner") ?: session?.let(::notificationOwner)
        ownerToken = session?.token
        ownedLease = savedInstanceState?.getString("videoLease") ?: app.mediaGrant.value?.voiceSessionId
        // Returning finish() leaves onCreate before any view is built when there is no session,
        // the owner differs from the saved one, or the token or lease no longer matches.
        if (session == null || ownerFingerprint != notificationOwner(session) || !ownsCall()) return finish()
        savedInstanceState?.let {
            // Only a flag is saved for Bluetooth; the request is rebuilt from the current session
            // and grant, and the result callback checks it against them again.
            if (it.getBoolean("routePermissionPending"))
                pendingBluetooth = ScopedAudioRoute.capture(session, app.mediaGrant.value)
        }
        reopenRoutes = savedInstanceState?.getBoolean("routeReopenPending") ?: false
        // restoreCapture and restorePublishing return null for requests that no longer validate,
        // so a result delivered after recreation for a stale request hits the callbacks' early
        // return.
        pendingCamera = restoreCapture(savedInstanceState?.getBundle("pendingCamera"))
        pendingProjection = restoreCapture(savedInstanceState?.getBundle("pendingProjection"))
        pendingPreview = restorePublishing(savedInstanceState?.getBundle("pendingPreview"))
        pendingDeviceAudio = restorePublishing(savedInstanceState?.getBundle("pendingDeviceAudio"))
        app.liveVideo.open()
        val root = ui.column().apply { setBackgroundColor(0xFF070A12.toInt()) }
        ui.add(root, ui.row().apply {
            setPaddingRelative(ui.dp(12f), ui.dp(10f), ui.dp(12f), ui.dp(10f))
            val grant = app.mediaGrant.value
            addView(ui.iconButton("arrow_left", if (grant?.kind == "dm")
                "Back to call" else "Back to room", 0xFFF2F5FB.toInt(), false) { minimizeLiveVideo() })
            addView(ui.text("Live video", 21, 0xFFF2F5FB.toInt(), true), ui.weight())
            addView(ui.iconButton("minimize_2", "Picture-in-picture", 0xFF7FA8FF.toInt(), false) {
                enterLivePictureInPicture()
            })
            addView(ui.iconButton("headphones", "Audio output", 0xFF7FA8FF.toInt(), false) { routes() })
        })
        ui.add(root, ui.row().apply {
            setPaddingRelative(ui.dp(16f), 0, ui.dp(12f), ui.dp(8f))
            addView(ui.icon("radio", 18, 0xFF7FA8FF.toInt()), ui.params(30, 48))
            streamName = ui.text("Choose stream", 14, 0xFFF2F5FB.toInt(), true).apply {
                maxLines = 2; ellipsize = TextUtils.TruncateAt.END
            }
            addView(streamName, ui.weight())
            addView(ui.icon("chevron_down", 18, 0xFFA3ADC4.toInt()), ui.params(32, 48))
            ui.action(this, "Choose stream") { streams() }
        })
        // The slot takes all remaining height through zero height and weight 1, between the header
        // rows and the status line.
        liveVideoSlot = FrameLayout(this)
        root.addView(liveVideoSlot, LinearLayout.LayoutParams(-1, 0, 1f))
        captureStatus = ui.text("", 13, 0xFFA3ADC4.toInt(), false).apply {
            visibility = View.GONE
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            setPadding(ui.dp(16f), ui.dp(8f), ui.dp(16f), ui.dp(8f))
        }
        ui.add(root, captureStatus)
        ui.divider(root)
        controls = ui.row().apply { setPaddingRelative(ui.dp(8f), 0, ui.dp(8f), ui.dp(8f)) }
        ui.add(root, controls)
        setContentView(root)
        // From Android 11 the window draws edge to edge and the root pads itself by the system bar
        // insets; older versions keep default window fitting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            root.setOnApplyWindowInsetsListener { view, insets ->
                val bars = insets.getInsets(WindowInsets.Type.systemBars())
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom); insets
            }
        }
    }

    /**
     * open() runs before super.onStart only while owned; ownership is checked again afterwards,
     * and if it was lost the activity finishes before any collector starts.
     */
    override fun onStart() {
        if (ownsCall()) app.liveVideo.open()
        super.onStart()
        if (isFinishing || !ownsCall()) return finish()
        // Main.immediate keeps collectors on the main thread without redispatching when already
        // there, so they touch views directly.
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        // Each collector enforces ownership as well as redrawing, so logout, a new grant or a new
        // call state closes this screen.
        scope?.launch { app.callState.collect { if (ownsCall()) renderControls() else finish() } }
        scope?.launch { app.mediaGrant.collect { if (!ownsCall()) finish() } }
        scope?.launch { app.account.state.collect { if (!ownsCall()) finish() } }
        scope?.launch {
            app.liveVideo.state.collect {
                if (!ownsCall()) return@collect finish()
                streamName.text = it.current?.name ?: "Choose stream"
            }
        }
        // If no media engine exists at onStart this collector does nothing, and an engine
        // appearing later is only observed from the next onStart.
        scope?.launch { media?.publishing?.collect { if (ownsCall()) renderControls() else finish() } }
    }
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); setIntent(intent); if (ownsCall()) app.liveVideo.open() else finish() }
    override fun onResume() { super.onResume(); resumed = true; resumeRoutes(); resumePublishing() }
    /**
     * Dialogs and sheets close whenever the activity leaves the foreground; the deferred reopen
     * fields remain so onResume can rebuild what is needed.
     */
    override fun onPause() { resumed = false; dialog?.dismiss(); audioRoutes?.dismiss(); audioRoutes = null; publishingSheet?.dismiss(); publishingSheet = null; super.onPause() }
    override fun onStop() {
        dialog?.dismiss(); audioRoutes?.dismiss(); audioRoutes = null
        publishingSheet?.dismiss(); publishingSheet = null
        // Cancelling the scope stops every collector; onStart builds a fresh one.
        scope?.cancel(); scope = null; super.onStop()
    }
    /**
     * Saves the pending requests, the owner and lease binding and the two Bluetooth flags;
     * reopenPreview and enableDeviceAudio are not written.
     */
    override fun onSaveInstanceState(out: Bundle) {
        pendingCamera?.let { out.putBundle("pendingCamera", saveCapture(it)) }
        pendingProjection?.let { out.putBundle("pendingProjection", saveCapture(it)) }
        out.putString("videoOwner", ownerFingerprint)
        out.putString("videoLease", ownedLease)
        out.putBoolean("routePermissionPending", pendingBluetooth != null)
        out.putBoolean("routeReopenPending", reopenRoutes)
        pendingPreview?.let { out.putBundle("pendingPreview", savePublishing(it)) }
        pendingDeviceAudio?.let { out.putBundle("pendingDeviceAudio", savePublishing(it)) }
        super.onSaveInstanceState(out)
    }
    /**
     * Flattens a capture request into a Bundle under fixed keys that restoreCapture reads back.
     */
    private fun saveCapture(value: ScopedCaptureAction) = Bundle().apply {
        putString("user", value.userId); putString("room", value.roomId)
        putString("lease", value.leaseId); putBoolean("camera", value.camera)
        putBoolean("enabled", value.expectedEnabled)
    }
    /**
     * The return null inside let leaves the whole function when any string key is missing; a
     * complete request is still dropped if it no longer passes valid against the live call.
     */
    private fun restoreCapture(value: Bundle?): ScopedCaptureAction? = value?.let {
        ScopedCaptureAction(
            it.getString("user") ?: return null,
            it.getString("room") ?: return null,
            it.getString("lease") ?: return null,
            it.getBoolean("camera"),
            it.getBoolean("enabled"),
        )
    }?.takeIf(::valid)

    /**
     * Builds the stream picker from a snapshot of the liveVideo state, so the list does not change
     * while the dialog stays open.
     */
    private fun streams() {
        dialog?.dismiss(); val content = ui.column().apply {
            setPadding(ui.dp(16f), ui.dp(16f), ui.dp(16f), ui.dp(16f))
            ui.surface(this, 0xFF0D1220.toInt(), 8, 0)
            ui.add(this, ui.text("Live streams", 20, 0xFFF2F5FB.toInt(), true))
            ui.gap(this, 12)
            val state = app.liveVideo.state.value
            if (state.entries.isEmpty()) ui.add(this, ui.text(
                "No camera or screen share is live", 14, 0xFFA3ADC4.toInt(), false,
            ))
            state.entries.forEach { stream ->
                val selected = stream.id == app.liveVideo.state.value.selected
                ui.add(this, ui.row().apply {
                    setPadding(ui.dp(8f), ui.dp(6f), ui.dp(8f), ui.dp(6f))
                    addView(ui.icon(if (stream.screen) "monitor" else "video", 22, 0xFF7FA8FF.toInt()), ui.params(40, 48))
                    addView(ui.labels(stream.name, if (stream.screen) "Screen share" else "Camera"), ui.weight())
                    if (selected) addView(ui.icon("check", 20, 0xFF7FA8FF.toInt()))
                    ui.selected(this, selected)
                    ui.action(this, "Watch ${stream.name}'s ${if (stream.screen) "screen" else "camera"}") {
                        // Selection is skipped once the call is no longer owned, but the dialog
                        // closes either way.
                        if (ownsCall()) app.liveVideo.select(stream.id)
                        dialog?.dismiss()
                    }
                })
            }
            ui.add(this, ui.command("Close", false) { dialog?.dismiss() })
        }
        val shown = Dialog(this)
        dialog = shown
        NativeDialog.show(ui, shown, content)
    }

    // This screen only acts for the session and voice lease it was opened with.
    private fun ownsCall(): Boolean {
        val session = app.account.state.value.session
        // Both stored values must be non-null, so a null token or lease never counts as owned even
        // when the current value is null too.
        return ownerToken != null && ownerToken == session?.token &&
            ownedLease != null && ownedLease == app.mediaGrant.value?.voiceSessionId
    }

    /**
     * A capture request is usable only while owned and connected, and only while matches accepts
     * the current user, grant and camera and sharing flags.
     */
    private fun valid(action: ScopedCaptureAction): Boolean {
        if (!ownsCall() || app.callState.value.status != "connected") return false
        return action.matches(
            app.account.state.value.session?.userId,
            app.mediaGrant.value,
            app.callState.value.camera,
            app.callState.value.sharing,
        )
    }

    /**
     * Stopping a share drops the connected check so an active share can be ended during any call
     * status; only screen requests that expected sharing to be on qualify.
     */
    private fun validStop(action: ScopedCaptureAction): Boolean {
        if (!ownsCall() || action.camera || !action.expectedEnabled) return false
        return action.matches(
            app.account.state.value.session?.userId,
            app.mediaGrant.value,
            app.callState.value.camera,
            app.callState.value.sharing,
        )
    }

    /**
     * A publishing request also needs its revision to equal the engine's current publishing
     * revision, so any settings change in between invalidates it; with no engine the right side is
     * null and never equal.
     */
    private fun valid(action: ScopedPublishingAction): Boolean {
        return valid(action.capture) &&
            action.revision == media?.publishing?.value?.revision
    }

    private fun savePublishing(action: ScopedPublishingAction) = Bundle().apply {
        putBundle("capture", saveCapture(action.capture))
        putLong("revision", action.revision)
    }

    private fun restorePublishing(value: Bundle?): ScopedPublishingAction? {
        if (value == null) return null
        val capture = restoreCapture(value.getBundle("capture")) ?: return null
        // A missing revision reads as -1 before validation.
        return ScopedPublishingAction(capture, value.getLong("revision", -1L))
            .takeIf(::valid)
    }

    /**
     * Builds a request from the current grant and call state, with expectedEnabled taken from the
     * camera or sharing flag; null without a grant, without a publishing snapshot, or when the
     * result fails valid.
     */
    private fun publishingRequest(camera: Boolean): ScopedPublishingAction? {
        val grant = app.mediaGrant.value ?: return null
        val state = app.callState.value
        val active = if (camera) state.camera else state.sharing
        val capture = ScopedCaptureAction(
            grant.userId, grant.roomId, grant.voiceSessionId, camera, active)
        return ScopedPublishingAction(
            capture, media?.publishing?.value?.revision ?: return null,
        ).takeIf(::valid)
    }

    private fun configurePublishing(
        settings: PublishingSnapshot,
        camera: CameraPreference?,
        screen: ScreenPreference?,
    ) {
        // Whether camera is non-null selects camera versus screen config; a snapshot whose
        // revision differs from the current one is discarded, so settings from an outdated sheet
        // are never sent.
        val action = publishingRequest(camera != null) ?: return
        if (settings.revision != action.revision) return
        try {
            startService(Intent(this, NativeCallService::class.java).apply {
                setAction(if (camera != null) "ir.alrelix.native.CAMERA_CONFIG"
                    else "ir.alrelix.native.SCREEN_CONFIG")
                putExtra("userId", action.capture.userId)
                putExtra("roomId", action.capture.roomId)
                putExtra("leaseId", action.capture.leaseId)
                putExtra("expectedCaptureEnabled", action.capture.expectedEnabled)
                putExtra("publishingRevision", action.revision)
                camera?.let {
                    putExtra("front", it.front); putExtra("mirror", it.mirror)
                    putExtra("quality", it.quality.name)
                }
                screen?.let {
                    putExtra("quality", it.quality.name); putExtra("deviceAudio", it.deviceAudio)
                }
            })
        } catch (_: Exception) {
            // Any exception while starting the service turns into an error in the shared call
            // state.
            captureFeedback("Capture settings are unavailable. Reopen this room and retry.")
        }
    }

    /**
     * Closes every other dialog and sheet first so only one overlay is shown at a time.
     */
    private fun publishingOptions(camera: Boolean, autoPreview: Boolean = false) {
        if (!ownsCall() || app.callState.value.status != "connected") return
        val activeMedia = media ?: return
        dialog?.dismiss(); audioRoutes?.dismiss(); publishingSheet?.dismiss()
        publishingSheet = PublishingOptionsSheet(
            ui, app, activeMedia, camera,
            { ownsCall() && media === activeMedia },
            ::configurePublishing,
            {
                // Preview permission request: only one may be pending, and it records the current
                // revision so a grant for outdated settings is ignored.
                val request = publishingRequest(true)
                if (request != null && pendingPreview == null) {
                    pendingPreview = request
                    try { previewPermission.launch(Manifest.permission.CAMERA) }
                    catch (_: Exception) {
                        pendingPreview = null
                        captureFeedback("Camera permission could not be requested.")
                    }
                }
            },
            {
                // Device audio permission request, scoped to the screen flag and the current
                // revision in the same way.
                val request = publishingRequest(false)
                if (request != null && pendingDeviceAudio == null) {
                    pendingDeviceAudio = request
                    try { deviceAudioPermission.launch(Manifest.permission.RECORD_AUDIO) }
                    catch (_: Exception) {
                        pendingDeviceAudio = null
                        captureFeedback(getString(R.string.capture_audio_permission))
                    }
                }
            },
            {
                // Turns the camera on from inside the sheet, only when it is currently off, asking
                // for the camera permission first when needed.
                val request = publishingRequest(true)?.capture
                if (request != null && !request.expectedEnabled) {
                    if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                        captureAction("ir.alrelix.native.CAMERA", request)
                    else {
                        pendingCamera = request
                        cameraPermission.launch(Manifest.permission.CAMERA)
                    }
                }
            },
        ).also { it.show(autoPreview) }
    }

    /**
     * Applies results parked by permission callbacks once resumed; each field is cleared before
     * revalidation, so a parked result runs at most once.
     */
    private fun resumePublishing() {
        if (!resumed) return
        reopenPreview?.let {
            reopenPreview = null
            if (valid(it)) publishingOptions(camera = true, autoPreview = true)
        }
        enableDeviceAudio?.let {
            enableDeviceAudio = null
            if (!valid(it)) return@let
            media?.publishing?.value?.let { settings ->
                configurePublishing(settings, null, settings.screen.copy(deviceAudio = true))
                publishingOptions(camera = false)
            }
        }
    }

    private fun captureFeedback(message: String) {
        // Errors are shown by writing into the shared call state; the callState collector then
        // redraws and renderControls displays the message.
        if (ownsCall()) app.mutableCall.value = app.callState.value.copy(error = message)
    }

    private fun captureAction(action: String, request: ScopedCaptureAction, permission: Intent? = null) {
        // Screen stop uses the looser validStop rule and every other action must pass valid; a
        // stop request built while sharing therefore goes out without the connected check as long
        // as matches holds.
        if (if (action == "ir.alrelix.native.SCREEN_STOP") !validStop(request) else !valid(request)) return
        try {
            val intent = Intent(this, NativeCallService::class.java).setAction(action)
                .putExtra("leaseId", request.leaseId)
                .putExtra("userId", request.userId)
                .putExtra("roomId", request.roomId)
                .putExtra("expectedCaptureEnabled", request.expectedEnabled)
            // The projection consent Intent is attached only when the caller passed one, which is
            // the screen start path.
            permission?.let { intent.putExtra("projection", it) }
            startService(intent)
        } catch (_: Exception) {
            // The error appears only if the request is still valid, so a failure for a request
            // that went stale in the meantime stays silent.
            if (if (action == "ir.alrelix.native.SCREEN_STOP") validStop(request) else valid(request)) captureFeedback(
                "Capture controls are unavailable. Reopen this room and retry.")
        }
    }

    /**
     * Rebuilds every control view on each call state or publishing change; the click handlers
     * capture callValue from this render.
     */
    private fun renderControls() {
        controls.removeAllViews()
        val callValue = app.callState.value
        // Starting or configuring capture is blocked while a capture change is in progress.
        val connected = callValue.status == "connected" && !callValue.captureBusy
        val settings = media?.publishing?.value
        val audio = settings?.audio
        // An error takes precedence, then the busy state, then the device audio status while
        // sharing, then plain sharing. Example: sharing with audio ACTIVE shows
        // capture_audio_active; with no publishing snapshot audio is null, which is not OFF, so
        // the unavailable text shows.
        val status = callValue.error ?: when {
            callValue.captureBusy -> "Updating capture"
            callValue.sharing && audio != DeviceAudioStatus.OFF -> getString(
                when (audio) {
                    DeviceAudioStatus.PAUSED -> R.string.capture_audio_paused
                    DeviceAudioStatus.RECONNECTING -> R.string.capture_audio_reconnecting
                    DeviceAudioStatus.STARTING -> R.string.capture_audio_starting
                    DeviceAudioStatus.ACTIVE -> R.string.capture_audio_active
                    else -> R.string.capture_audio_unavailable
                })
            callValue.sharing -> "Screen sharing"
            else -> ""
        }
        // Text is set only on change so the polite live region does not announce the same status
        // on every redraw.
        if (captureStatus.text.toString() != status) captureStatus.text = status
        captureStatus.setTextColor(if (callValue.error != null) 0xFFFF8090.toInt() else 0xFFA3ADC4.toInt())
        captureStatus.visibility = if (status.isEmpty()) View.GONE else View.VISIBLE
        val camera = ui.navigationItem("Camera", if (callValue.camera) "video_off" else "video",
            if (callValue.camera) "Turn camera off" else "Turn camera on",
            callValue.camera) {
            val grant = app.mediaGrant.value
            if (grant != null) {
                // expectedEnabled records the camera state as rendered when the button was built.
                val action = ScopedCaptureAction(
                    grant.userId, grant.roomId, grant.voiceSessionId,
                    true, callValue.camera,
                )
                // Any pending camera or screen request blocks a new one, so two system dialogs
                // cannot overlap.
                if (valid(action) && pendingCamera == null && pendingProjection == null) {
                    // Only turning the camera on asks for the camera permission.
                    if (!callValue.camera &&
                        checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    ) {
                        pendingCamera = action
                        try { cameraPermission.launch(Manifest.permission.CAMERA) }
                        catch (_: Exception) {
                            pendingCamera = null
                            if (valid(action)) captureFeedback("Camera permission could not be requested.")
                        }
                    } else
                        captureAction("ir.alrelix.native.CAMERA", action)
                }
            }
        }
        // The camera button is usable only while connected and not busy.
        camera.isEnabled = connected
        controls.addView(camera, LinearLayout.LayoutParams(0,
            ui.dp(DesignSystem.navigationHeight(resources.configuration.fontScale).toFloat()), 1f))
        val screen = ui.navigationItem("Screen", "monitor",
            if (callValue.sharing) "Stop screen sharing" else "Share your screen",
            callValue.sharing) {
            val grant = app.mediaGrant.value
            if (grant != null) {
                val action = ScopedCaptureAction(
                    grant.userId, grant.roomId, grant.voiceSessionId,
                    false, callValue.sharing,
                )
                // An active share always takes the stop path; starting needs the consent dialog
                // first.
                if (callValue.sharing) {
                    if (validStop(action))
                        captureAction("ir.alrelix.native.SCREEN_STOP", action)
                } else if (valid(action) && pendingCamera == null && pendingProjection == null) {
                    pendingProjection = action
                    try {
                        projectionPermission.launch(
                            (getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager)
                                .createScreenCaptureIntent())
                    } catch (_: Exception) {
                        pendingProjection = null
                        if (valid(action)) captureFeedback("Screen permission could not be requested.")
                    }
                }
            }
        }
        // Stopping must stay reachable even when not connected or busy, so an active share keeps
        // the button enabled.
        screen.isEnabled = connected || callValue.sharing
        controls.addView(screen,
            LinearLayout.LayoutParams(0, ui.dp(DesignSystem.navigationHeight(resources.configuration.fontScale).toFloat()), 1f))
        controls.addView(ui.iconButton(
            "sliders_horizontal", getString(R.string.capture_camera_options),
            0xFF7FA8FF.toInt(), false) { publishingOptions(camera = true) }.apply {
            isEnabled = connected
        })
        controls.addView(ui.iconButton(
            "settings", getString(R.string.capture_screen_options),
            0xFF7FA8FF.toInt(), false) { publishingOptions(camera = false) }.apply {
            isEnabled = connected
        })
    }

    private fun routes() {
        // A stale screen closes instead of opening the route sheet.
        if (!ownsCall()) return finish()
        // Routes need a connected call; otherwise only an error message is posted.
        if (app.callState.value.status != "connected") {
            captureFeedback(getString(R.string.audio_route_reconnecting)); return
        }
        dialog?.dismiss(); audioRoutes?.dismiss()
        // requestBluetooth and captureFeedback are handed to the sheet as its permission and error
        // callbacks.
        audioRoutes = AudioRouteSheet(
            this, ui, app, ::requestBluetooth,
            ::captureFeedback,
        ).also { it.show() }
    }

    private fun requestBluetooth() {
        // BLUETOOTH_CONNECT is a runtime permission only from Android 12, so older versions return
        // without asking; only one request may be pending.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !ownsCall() || pendingBluetooth != null) return
        val request = ScopedAudioRoute.capture(app.account.state.value.session, app.mediaGrant.value) ?: return
        pendingBluetooth = request
        try {
            bluetooth.launch(Manifest.permission.BLUETOOTH_CONNECT)
        } catch (_: Exception) {
            pendingBluetooth = null
            captureFeedback(getString(R.string.audio_route_permission_failed))
        }
    }

    private fun resumeRoutes() {
        // The reopen flag is consumed only while resumed; routes then checks ownership and
        // connection again.
        if (resumed && reopenRoutes) {
            reopenRoutes = false
            if (ownsCall()) routes()
        }
    }
}
