/*
 * Builds and runs a dialog of capture options for camera or screen publishing, chosen by `camera`.
 * show() lays out the controls, then collects the engine's publishing settings combined with a few
 * call fields. Each emission either refreshes the controls through bind() or dismisses the sheet
 * once it stops being current or the call is no longer connected. User actions pass ready() and
 * hand a modified copy of the snapshot to configure, and the controls only change when the next
 * emission arrives. startPreview, stopPreview and bind share the camera preview state, and a
 * generation counter makes callbacks from a replaced preview do nothing.
 */
package ir.alrelix.mobile

import android.app.Dialog
import android.content.res.ColorStateList
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.Switch

import io.livekit.android.renderer.SurfaceViewRenderer
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack

import ir.alrelix.mobile.media.CameraPreference
import ir.alrelix.mobile.media.CameraQuality
import ir.alrelix.mobile.media.DeviceAudioStatus
import ir.alrelix.mobile.media.NativeMediaEngine
import ir.alrelix.mobile.media.PublishingSnapshot
import ir.alrelix.mobile.media.ScreenPreference
import ir.alrelix.mobile.media.ScreenQuality

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

import livekit.org.webrtc.RendererCommon

/**
 * configure receives the current snapshot plus a changed camera or screen preference, with null
 * for the other kind; current tells whether this sheet is still the one to show.
 */
internal class PublishingOptionsSheet(
    private val ui: DesignSystem,
    private val app: NativeApplication,
    private val engine: NativeMediaEngine,
    private val camera: Boolean,
    private val current: () -> Boolean,
    private val configure: (PublishingSnapshot, CameraPreference?, ScreenPreference?) -> Unit,
    private val requestPreviewPermission: () -> Unit,
    private val requestAudioPermission: () -> Unit,
    private val publish: () -> Unit,
) {
    private val host = ui.activity
    /**
     * Read once at construction, so bind enables facing controls from this fixed list for the
     * whole life of the sheet.
     */
    private val facings = engine.cameraFacings()
    private val dialog = Dialog(host)
    /**
     * Runs on the main thread and is cancelled on dismissal, which ends both the settings
     * collector and any preview timeout; SupervisorJob keeps one child's failure from cancelling
     * the other.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val content = ui.column().apply {
        setPaddingRelative(ui.dp(20f), ui.dp(16f), ui.dp(20f), ui.dp(16f))
    }
    private val status = ui.text("", 13, -6050364, false).apply {
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }
    private val preview = FrameLayout(host)
    private val previewLabel = ui.text(
        host.getString(R.string.capture_private_preview), 13, -6050364, false).apply {
        gravity = Gravity.CENTER
        textAlignment = View.TEXT_ALIGNMENT_CENTER
        setPaddingRelative(ui.dp(16f), ui.dp(12f), ui.dp(16f), ui.dp(12f))
    }
    private val previewCaption = ui.text(
        host.getString(R.string.capture_preview_private), 12, -6050364, false)
    private val facing = ui.text("", 14, -854533, true)
    /**
     * Every interactive view is collected here so bind can enable or disable them together.
     */
    private val controls = mutableListOf<View>()
    /**
     * Keyed by quality enum name; bind checks the button whose key equals the current quality
     * name.
     */
    private val choices = linkedMapOf<String, RadioButton>()
    private var toggle: Switch? = null
    private var switchCamera: View? = null
    /**
     * True while bind sets switch states, so the checked-change listener does not send those
     * programmatic values back to configure.
     */
    private var binding = false
    private var renderer: SurfaceViewRenderer? = null
    /**
     * Set once a preview is requested; bind only restarts the preview while this is true.
     */
    private var previewWanted = false
    /**
     * True when the preview drives the camera itself instead of showing the published track;
     * stopPreview uses it to choose how to release.
     */
    private var privatePreview = false
    /**
     * Front flag and quality when a private preview started; a mismatch in bind forces a restart.
     */
    private var previewKey: Pair<Boolean, CameraQuality>? = null
    /**
     * Bumped on every start and stop; asynchronous callbacks compare their captured value with it
     * and do nothing once it has moved on.
     */
    private var previewGeneration = 0L
    private var previewTimeout: Job? = null
    /**
     * Last call camera state seen by bind or startPreview; null until then.
     */
    private var published: Boolean? = null

    /**
     * autoPreview opens the camera preview even when the call is not publishing the camera.
     */
    fun show(autoPreview: Boolean = false) {
        ui.add(content, ui.heading(
            if (camera) host.getString(R.string.capture_camera_options)
            else host.getString(R.string.capture_screen_options),
            20,
        ))
        ui.gap(content, 12)
        if (camera) cameraControls() else screenControls()
        ui.gap(content, 8)
        ui.add(content, status)
        ui.gap(content, 12)
        ui.add(content, ui.command(host.getString(R.string.capture_close), false) { dismiss() })
        // Registered before showing, so every dismissal path (close button, back, or the
        // collector) cancels the scope and releases the preview.
        dialog.setOnDismissListener {
            scope.cancel()
            stopPreview()
        }
        NativeDialog.show(ui, dialog, content)
        scope.launch {
            // Emits when publishing settings or one of the listed call fields change; the full
            // call state is then re-read from callState.value.
            combine(
                engine.publishing,
                // Only the call fields shown in this sheet trigger a rebind.
                app.callState.map { listOf(it.status, it.camera, it.captureBusy, it.error) }
                    .distinctUntilChanged(),
            ) { settings, _ -> settings }.collect { settings ->
                val call = app.callState.value
                // A sheet that is no longer current, or a call that left the connected state,
                // closes the dialog instead of rebinding.
                if (current() && call.status == "connected") bind(settings, call) else dismiss()
            }
        }
        // startPreview still returns without effect if the camera permission is missing.
        if (camera && (autoPreview || app.callState.value.camera)) {
            previewWanted = true
            startPreview()
        }
    }

    fun dismiss() {
        dialog.dismiss()
    }

    /**
     * Gates every action: the sheet must be current, the call connected and no capture operation
     * in progress.
     */
    private fun ready() =
        current() && app.callState.value.status == "connected" && !app.callState.value.captureBusy

    private fun cameraControls() {
        ui.surface(preview, -16381678, 8, -14274487)
        preview.addView(previewLabel, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        content.addView(preview, ui.params(ViewGroup.LayoutParams.MATCH_PARENT, 180))
        ui.gap(content, 6)
        ui.add(content, previewCaption)
        val row = ui.row()
        row.addView(facing, ui.weight())
        switchCamera = ui.iconButton(
            "refresh_cw",
            host.getString(R.string.capture_switch),
            -8410881,
            false,
        ) {
            if (!ready()) return@iconButton
            val settings = engine.publishing.value
            // Only asks for the flipped facing; the label, mirror switch and a private preview are
            // updated by the bind that follows the new settings.
            configure(settings, settings.camera.copy(front = !settings.camera.front), null)
        }.also {
            row.addView(it)
            controls += it
        }
        ui.add(content, row)
        val startPreview = ui.commandWithIcon(
            host.getString(R.string.capture_preview_start), "eye", false) {
            if (!ready()) return@commandWithIcon
            // The sheet closes before the permission request, so any preview has to be started
            // again from a new sheet.
            if (host.checkSelfPermission(android.Manifest.permission.CAMERA) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                dismiss(); requestPreviewPermission()
            } else { previewWanted = true; startPreview() }
        }
        controls += startPreview
        ui.add(content, startPreview)
        ui.gap(content, 8)
        toggle = toggle(
            host.getString(R.string.capture_mirror), host.getString(R.string.capture_mirror_detail)
        ) { value -> if (ready()) {
            val settings = engine.publishing.value; configure(settings, settings.camera.copy(mirror = value), null) } }
        qualityHeading()
        CameraQuality.entries.forEach { quality ->
            choice(quality.name, host.getString(
                R.string.capture_camera_format, qualityName(quality.name), quality.height, quality.fps,
            )) {
                val settings = engine.publishing.value
                configure(settings, settings.camera.copy(quality = quality), null)
            }
        }
        // Decided once when the controls are built.
        if (app.callState.value.camera.not()) {
            ui.gap(content, 8)
            val publishNow = ui.commandWithIcon("Turn camera on", "video", true) {
                if (!ready()) return@commandWithIcon
                dismiss(); publish()
            }
            controls += publishNow
            ui.add(content, publishNow)
        }
    }

    private fun screenControls() {
        qualityHeading()
        ScreenQuality.entries.forEach { quality ->
            choice(quality.name, host.getString(
                R.string.capture_screen_format, qualityName(quality.name), quality.longest, quality.fps,
            )) {
                val settings = engine.publishing.value
                configure(settings, null, settings.screen.copy(quality = quality))
            }
        }
        ui.gap(content, 12)
        toggle = toggle(
            host.getString(R.string.capture_device_audio),
            host.getString(if (Build.VERSION.SDK_INT >= 29) R.string.capture_audio_consent
            else R.string.capture_audio_unsupported),
        ) { value ->
            if (!ready()) return@toggle
            // Permission is only needed to turn device audio on; turning it off goes straight to
            // configure.
            if (value && host.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) !=
                android.content.pm.PackageManager.PERMISSION_GRANTED) {
                dismiss(); requestAudioPermission()
            } else { val settings = engine.publishing.value
                configure(settings, null, settings.screen.copy(deviceAudio = value)) }
        }
        ui.add(content, ui.text(host.getString(R.string.capture_audio_limit), 12, -6050364, false))
        ui.gap(content, 12)
        ui.add(content, ui.text(
            host.getString(R.string.capture_screen_consent), 13, -6050364, false))
    }

    private fun qualityHeading() {
        ui.gap(content, 12)
        ui.add(content, ui.heading(host.getString(R.string.capture_quality), 15))
        ui.gap(content, 4)
        ui.add(content, ui.text(
            host.getString(
                if (camera) R.string.capture_quality_detail
                else R.string.capture_screen_quality_detail,
            ),
            12,
            -6050364,
            false,
        ))
        ui.gap(content, 6)
    }

    /**
     * Any name not listed, including BALANCED, gets the balanced label.
     */
    private fun qualityName(name: String) = host.getString(
        when (name) { "ECONOMY" -> R.string.capture_economy; "SMOOTH" -> R.string.capture_smooth
            "DETAIL" -> R.string.capture_detail; else -> R.string.capture_balanced },
    )

    private fun choice(key: String, label: String, change: () -> Unit) {
        val button = RadioButton(host).apply {
            text = label; typeface = ui.medium; textSize = 14f; setTextColor(-854533)
            minHeight = ui.dp(52f); setPaddingRelative(0, ui.dp(8f), 0, ui.dp(8f))
            buttonTintList = android.content.res.ColorStateList.valueOf(-8410881)
            setOnClickListener {
                // A click while not ready has already changed the radio button, so bind restores
                // the checked state from the current settings.
                if (ready()) change() else bind(engine.publishing.value, app.callState.value)
            }
        }
        choices[key] = button
        controls += button
        ui.add(content, button)
    }

    /**
     * Returns the switch so the caller can keep it in toggle; each sheet builds one toggle, which
     * bind then drives.
     */
    private fun toggle(label: String, detail: String, change: (Boolean) -> Unit): Switch {
        val row = ui.row().apply { setPaddingRelative(0, ui.dp(8f), 0, ui.dp(8f)) }
        val texts = ui.column()
        ui.add(texts, ui.text(label, 14, -854533, true))
        ui.gap(texts, 4)
        ui.add(texts, ui.text(detail, 12, -6050364, false))
        row.addView(texts, ui.weight())
        val button = Switch(host).apply {
            contentDescription = label
            minWidth = ui.dp(48f)
            minHeight = ui.dp(48f)
            thumbTintList = android.content.res.ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                intArrayOf(-8410881, -6050364),
            )
            trackTintList = android.content.res.ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                intArrayOf(-14996910, -14274487),
            )
            // Skips calls made while bind is applying settings.
            setOnCheckedChangeListener { _, value -> if (!binding) change(value) }
        }
        row.addView(button)
        ui.add(content, row)
        controls += button
        return button
    }

    private fun bind(settings: PublishingSnapshot, call: NativeCallSnapshot) {
        binding = true
        // With no camera at all, every camera control is disabled regardless of call state.
        val enabled = !call.captureBusy && (!camera || facings.isNotEmpty())
        controls.forEach { it.isEnabled = enabled }
        choices.forEach { (key, button) ->
            button.isChecked = key == if (camera) settings.camera.quality.name else settings.screen.quality.name
        }
        toggle?.isChecked = if (camera) settings.camera.mirror else settings.screen.deviceAudio
        if (camera) {
            switchCamera?.isEnabled = !call.captureBusy && facings.size > 1
            switchCamera?.contentDescription = host.getString(
                if (facings.size > 1) R.string.capture_switch else R.string.capture_one_camera,
            )
            facing.text = host.getString(
                if (facings.isEmpty()) R.string.capture_no_camera
                else if (settings.camera.front) R.string.capture_front else R.string.capture_back,
            )
            // Mirroring can only be changed for the front camera.
            toggle?.isEnabled = !call.captureBusy && settings.camera.front && facings.isNotEmpty()
            renderer?.setMirror(settings.camera.mirrorSelfView())
            val key = settings.camera.front to settings.camera.quality
            // Restarts when the call's camera state changed, which swaps between the published
            // track and a private camera, or when a private preview's facing or quality no longer
            // match; for example, a private preview keyed (true, quality) restarts after switching
            // to the back camera, since the key becomes (false, quality).
            if (previewWanted && (published != call.camera || privatePreview && previewKey != key)) {
                stopPreview()
                startPreview()
            }
            published = call.camera
        } else toggle?.isEnabled = !call.captureBusy && Build.VERSION.SDK_INT >= 29
        // A call error takes precedence; otherwise the camera sheet shows no status and the screen
        // sheet shows the device audio state.
        status.text = call.error ?: if (camera) "" else when (settings.audio) {
            DeviceAudioStatus.OFF -> host.getString(R.string.capture_audio_off)
            DeviceAudioStatus.STARTING -> host.getString(R.string.capture_audio_starting)
            DeviceAudioStatus.ACTIVE -> host.getString(R.string.capture_audio_active)
            DeviceAudioStatus.PAUSED -> host.getString(R.string.capture_audio_paused)
            DeviceAudioStatus.RECONNECTING -> host.getString(R.string.capture_audio_reconnecting)
            DeviceAudioStatus.UNAVAILABLE -> host.getString(R.string.capture_audio_unavailable)
        }
        // The alternate colour marks an error or unavailable device audio.
        status.setTextColor(
            if (call.error == null &&
                settings.audio != DeviceAudioStatus.UNAVAILABLE) -6050364
            else -1063295,
        )
        binding = false
    }

    private fun startPreview() {
        // Does nothing if the sheet is stale, a renderer already exists, or the camera permission
        // is missing.
        if (!current() || renderer != null ||
            host.checkSelfPermission(android.Manifest.permission.CAMERA) !=
            android.content.pm.PackageManager.PERMISSION_GRANTED) return
        val generation = previewGeneration + 1
        previewGeneration = generation
        val view = SurfaceViewRenderer(host).also { renderer = it }
        view.contentDescription = host.getString(R.string.capture_private_preview)
        previewLabel.text = host.getString(R.string.capture_preview_starting)
        previewLabel.visibility = View.VISIBLE
        // Inserted at index 0 so the label stays drawn over the renderer until the first frame.
        preview.addView(view, 0, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        view.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
        // Frame callbacks may arrive off the main thread, so the work is posted there and only
        // applies if this renderer is still the current one.
        val firstFrame = { _: Int, _: Int ->
            host.runOnUiThread {
                if (generation == previewGeneration && renderer === view) {
                    previewTimeout?.cancel()
                    previewLabel.visibility = View.GONE
                }
            }
        }
        // Ignored once a later start or stop has bumped the generation.
        val fallback = { host.runOnUiThread {
            if (generation == previewGeneration) {
                stopPreview()
                previewLabel.text = host.getString(R.string.capture_preview_failed)
                previewLabel.visibility = View.VISIBLE
            }
        } }
        // Reuses the published camera track when it is present and unmuted; otherwise the preview
        // opens the camera privately.
        val shared = try {
            engine.room.localParticipant.getTrackPublication(Track.Source.CAMERA)
                ?.takeIf { it.muted.not() }?.track as? VideoTrack
        } catch (exception: Exception) { fallback(); return }
        try {
            privatePreview = shared == null
            view.contentDescription = host.getString(
                if (privatePreview) R.string.capture_private_preview else R.string.capture_preview_live,
            )
            if (shared == null) engine.previewCamera(view, firstFrame, fallback)
            else engine.attach(shared, view) { firstFrame(0, 0) }
            view.setMirror(engine.publishing.value.camera.mirrorSelfView())
            val settings = engine.publishing.value.camera
            previewKey = settings.front to settings.quality
            published = app.callState.value.camera
            // Still showing the label after Timeout means no frame arrived, so the preview is torn
            // down and a timeout message is shown.
            previewTimeout = scope.launch {
                delay(Timeout)
                if (generation == previewGeneration && previewLabel.visibility == View.VISIBLE) {
                    stopPreview()
                    previewLabel.text = host.getString(R.string.capture_preview_timeout)
                    previewLabel.visibility = View.VISIBLE
                }
            }
            previewCaption.text = host.getString(if (privatePreview) R.string.capture_preview_private
                else R.string.capture_preview_live)
        } catch (exception: Exception) { fallback() }
    }

    private fun stopPreview() {
        // The generation is bumped first so pending frame, fallback and timeout callbacks from
        // this preview become no-ops.
        previewGeneration++; previewTimeout?.cancel(); previewTimeout = null
        val view = renderer; renderer = null
        // runCatching lets teardown continue and the renderer be removed even if the engine
        // throws.
        if (privatePreview) runCatching { engine.stopCameraPreview() }
        else if (view != null) runCatching { engine.detach(view) }
        if (view != null) preview.removeView(view)
        // The label is shown again so the empty frame has a placeholder.
        privatePreview = false; previewKey = null; previewLabel.visibility = View.VISIBLE
    }

    /**
     * Preview start timeout, in milliseconds.
     */
    private companion object { const val Timeout = 8_000L }
}
