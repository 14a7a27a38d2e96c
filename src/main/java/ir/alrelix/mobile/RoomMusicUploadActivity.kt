/*
 * Runs a screen where the signed-in user picks an audio file and uploads it to the current room,
 * drawing everything from upload state held in a ViewModel. onCreate checks the user, boundary,
 * session and room upload permission, then builds the views in code. onStart starts collectors
 * that redraw through update() while the screen is visible, and onStop cancels them. Each user
 * action calls valid() again before it touches the model. The saved bundle carries the attempted
 * and selected flags, so a recreated screen that gets a fresh model can restore them.
 */
package ir.alrelix.mobile

import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Insets
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.format.Formatter
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import ir.alrelix.mobile.call.CallActionController
import ir.alrelix.mobile.data.SessionState
import ir.alrelix.mobile.model.RecordedPlayback
import ir.alrelix.mobile.model.RoomActionScope
import ir.alrelix.mobile.model.RoomMusicPermissions
import ir.alrelix.mobile.model.RoomMusicUpload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal class RoomMusicUploadActivity : LiveVideoHostActivity() {
    internal lateinit var model: RoomMusicUploadModel
    /**
     * SupervisorJob keeps the scope usable after a failed observer job, so a later onStart can
     * launch again; the scope lives until onDestroy cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Holds the collectors started in onStart, so onStop can cancel all of them with one call.
     */
    private var observers: Job? = null
    private lateinit var ui: DesignSystem; internal lateinit var dock: SettingsCallDock; private lateinit var selection: LinearLayout
    private lateinit var choose: TextView; private lateinit var progress: ProgressBar; private lateinit var progressText: TextView
    private lateinit var feedback: TextView; private lateinit var cancel: TextView; private lateinit var done: TextView; private lateinit var submit: TextView
    /**
     * restoredSelection marks a recreated screen whose saved bundle said a file was chosen but
     * whose model is new; selectionId is the media id last drawn, used to skip rebuilding the row.
     */
    private var restoredSelection = false; private var selectionId: String? = null; internal var boundary: RoomActionScope? = null; internal var actor: String? = null; internal var dialog: Dialog? = null
    /**
     * The ActivityResult API requires registration before the activity starts, so it happens at
     * field init; the result may arrive after the screen became invalid, hence the guards.
     */
    private val picker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { selected: Uri? ->
        if (::model.isInitialized && valid()) model.picked(selected, app)
    }
    internal val app: NativeApplication get() = application as NativeApplication
    /**
     * Returns false if actor or boundary is missing. It is true only while the signed-in user
     * matches actor, boundary still equals the app's current boundary with the same session token,
     * and the activity is not finishing.
     */
    internal fun valid(): Boolean {
        val user = actor ?: return false
        val scope = boundary ?: return false
        val session = app.account.state.value
        return user == session.session?.userId && session.status == SessionState.Status.SIGNED_IN &&
            scope == app.activities.state.value.boundary && scope.token == session.session?.token && !isFinishing
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The boundary is captured once here, so a later boundary change makes valid() false
        // rather than being adopted.
        actor = intent.getStringExtra("actorId"); boundary = app.activities.state.value.boundary
        val room = app.rooms.state.value.current
        // valid() has already proven actor non-null before the permission check uses it.
        if (!valid() || room == null || room.id != intent.getStringExtra("roomId") || !RoomMusicPermissions.upload(room, actor!!)) { finish(); return }
        model = ViewModelProvider(this)[RoomMusicUploadModel::class.java]
        // existing is read before initialize and is true when the ViewModel survived a
        // configuration change. attempted comes from the saved bundle.
        val existing = model.initialized; model.initialize(app, boundary!!, app.account.state.value.session!!, savedInstanceState?.getBoolean("attempted") == true)
        if (!model.owns(boundary!!, actor!!)) { finish(); return }
        // Example: after process death the model is new (existing false) and the bundle says
        // selected, so the flag is true and update() asks the user to choose again. After a
        // rotation existing is true and the flag stays false.
        restoredSelection = !existing && savedInstanceState?.getBoolean("selected") == true
        ui = DesignSystem(this)
        val root = ui.column().apply { setBackgroundColor(0xFF070A12.toInt()) }
        setContentView(root)
        // On API 30 and later the window draws edge to edge, so the root is padded by the system
        // bar insets.
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(false)
            root.setOnApplyWindowInsetsListener { view, insets ->
                val bars: Insets = insets.getInsets(WindowInsets.Type.systemBars())
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                insets
            }
        }
        ui.add(root, ui.row().apply { setPaddingRelative(ui.dp(8f), ui.dp(8f), ui.dp(16f), ui.dp(8f))
            addView(ui.iconButton("arrow_left", "Close audio upload", 0xFFF2F5FB.toInt(), false) { closeDraft() })
            addView(ui.heading("Upload audio", 18), ui.weight())
        })
        val scroll = ScrollView(this).apply { isFillViewport = true }
        val wrapper = FrameLayout(this)
        val content = ui.column().apply { setPaddingRelative(ui.dp(16f), ui.dp(12f), ui.dp(16f), ui.dp(20f)) }
        wrapper.addView(content, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER_HORIZONTAL))
        // Keeps the content column centred and no wider than 720dp.
        wrapper.addOnLayoutChangeListener { _, left, _, right, _, _, _, _, _ ->
            val width = minOf(right - left, ui.dp(720f))
            // Reassigning layoutParams requests a new layout that fires this listener again, so it
            // is reassigned only when the width changed.
            if (content.layoutParams.width != width) {
                val params = content.layoutParams
                params.width = width
                content.layoutParams = params
            }
        }
        scroll.addView(wrapper); root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        ui.add(content, ui.text(room.name, 17, 0xFFF2F5FB.toInt(), true)); ui.gap(content, 16)
        selection = ui.column(); ui.add(content, selection)
        // beginPick can refuse the pick. If the system picker cannot be launched, pickerFailed
        // lets the model undo the state beginPick set.
        choose = ui.commandWithIcon("Choose audio file", "folder", false) { if (valid() && model.upload.beginPick()) try { picker.launch(arrayOf("audio/*", "application/ogg")) } catch (_: Exception) { model.upload.pickerFailed() } }
        ui.add(content, choose); ui.gap(content, 12)
        ui.add(content, ui.text("MP3, M4A, WAV, OGG or FLAC · Up to 167 MB", 12, 0xFFA3ADC4.toInt(), false))
        ui.gap(content, 16)
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100; progressTintList = ColorStateList.valueOf(0xFF7FA8FF.toInt()) }
        ui.add(content, progress)
        progressText = ui.text("", 13, 0xFFA3ADC4.toInt(), false).apply { textDirection = View.TEXT_DIRECTION_LTR }; ui.add(content, progressText)
        feedback = ui.text("", 14, 0xFFEFC681.toInt(), false).apply { accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }
        ui.gap(content, 12); ui.add(content, feedback)
        cancel = ui.commandWithIcon("Cancel upload", "x", false) { model.upload.cancel() }; ui.add(content, cancel)
        done = ui.commandWithIcon("Back to room tracks", "arrow_left", false) { closeDraft() }; ui.add(content, done)
        ui.add(root, ui.column().apply {
            setPaddingRelative(ui.dp(16f), ui.dp(8f), ui.dp(16f), ui.dp(8f))
            submit = ui.commandWithIcon("Upload to room", "upload", true) { if (valid()) model.upload.upload() }
            ui.add(this, submit)
        })
        dock = SettingsCallDock(ui, CallActionController(this), DesignSystem.compactChrome(resources.configuration.screenWidthDp, resources.configuration.screenHeightDp)) { closeDraft() }
        // Back presses go through closeDraft, the same path as the close button and the dock.
        ui.add(root, dock.view); onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) { override fun handleOnBackPressed() = closeDraft() })
        // Draws the first state at once instead of waiting for the collectors in onStart.
        update()
    }
    override fun onStart() {
        super.onStart()
        // All collectors sit inside one coroutineScope under observers, so cancelling that job
        // stops every one. No collectors start if onCreate finished early without a model.
        if (!isFinishing && ::model.isInitialized) observers = scope.launch { coroutineScope { launch { model.upload.state.collect { update() } }
            // The screen closes once the session, the room's upload permission or the boundary is lost.
            launch { collectAccount() }; launch { collectRooms() }; launch { collectActivities() }
            launch { app.callState.collect(RoomMusicUploadActivityCallStateCollector(this@RoomMusicUploadActivity)) } } }
    }
    internal fun update() {
        // Returns early when onCreate stopped before the views existed, or when the screen is no
        // longer valid.
        if (!::feedback.isInitialized || !valid()) return
        val draft = model.upload.state.value
        val media = draft.media
        // The selection row is rebuilt only when the media id changes, not on every progress tick.
        if (selectionId != media?.id) {
            selectionId = media?.id; selection.removeAllViews()
            if (media != null) {
                val row = ui.row().apply { addView(ui.iconTile("music", 24, 0xFF7FA8FF.toInt(), 0xFF1B2A52.toInt()), ui.params(48, 48)) }
                val info = ui.column().apply { setPaddingRelative(ui.dp(12f), 0, 0, 0) }
                ui.add(info, ui.text(RoomMusicUpload.name(media), 15, 0xFFF2F5FB.toInt(), true))
                val duration = if (media.durationMs > 0) " · ${RecordedPlayback.time(media.durationMs)}" else ""
                ui.add(info, ui.text(size(media.size) + duration, 12, 0xFFA3ADC4.toInt(), false))
                row.addView(info, ui.weight()); ui.add(selection, row); ui.gap(selection, 16)
            }
        }
        val busy = draft.preparing || draft.uploading
        // Once a real file is present, the "Android cleared" warning no longer applies.
        if (media != null) restoredSelection = false
        choose.isEnabled = !busy && !draft.picking && !draft.attempted
        choose.text = if (media == null) "Choose audio file" else "Choose another audio file"
        choose.contentDescription = choose.text
        progress.isVisible = busy; progress.isIndeterminate = draft.preparing
        // bytes is clamped to the file size, so the value stays at or below 100. Example: size 200
        // and bytes 50 give (50*100)/200 = 25.
        val percent = media?.let { ((minOf(draft.bytes, it.size) * 100L) / it.size).toInt() } ?: 0
        progress.progress = percent; progressText.isVisible = busy
        progressText.text = if (draft.preparing) "Preparing audio · ${size(draft.bytes)}" else "$percent% · ${size(draft.bytes)}"
        // The first match wins: an error, then confirmed, then uploading, then preparing, then the
        // restored-selection warning, otherwise empty.
        feedback.text = draft.error ?: if (draft.confirmed) "Audio added to the room." else if (draft.uploading) "Uploading audio" else if (draft.preparing) "Preparing audio" else if (restoredSelection) "Android cleared the selected file. Choose it again." else ""
        feedback.setTextColor(if (draft.confirmed) 0xFF5CDDB0.toInt() else 0xFFEFC681.toInt())
        feedback.isVisible = feedback.text.isNotEmpty()
        cancel.isVisible = busy; cancel.text = if (draft.preparing) "Cancel preparation" else "Cancel upload"; cancel.contentDescription = cancel.text
        // After an attempt the file cannot be chosen or submitted again on this screen.
        submit.isEnabled = media != null && !busy && !draft.picking && !draft.attempted; submit.alpha = if (submit.isEnabled) 1f else 0.45f
        // After an attempt, submit shows only while the upload runs, and done takes its place when
        // it ends.
        submit.isVisible = !draft.attempted || draft.uploading
        done.isVisible = draft.attempted && !draft.uploading
    }
    /**
     * Negative byte counts are shown as zero.
     */
    private fun size(bytes: Long): String = Formatter.formatShortFileSize(this, bytes.coerceAtLeast(0))
    private fun closeDraft() {
        if (!::model.isInitialized) { finish(); return }
        val draft = model.upload.state.value
        // A confirmed or finished attempt leaves nothing to lose, so the screen closes without
        // asking.
        if (draft.confirmed || draft.attempted && !draft.uploading) { finish(); return }
        // With nothing selected and no work running, there is nothing to discard.
        if (draft.media == null && !draft.preparing && !draft.uploading) { finish(); return }
        // Any earlier dialog is closed first, so at most one confirmation is showing.
        dialog?.dismiss(); val popup = Dialog(this); dialog = popup
        val content = ui.column()
        ui.add(content, ui.text(if (draft.uploading) "Cancel this upload? It may already have reached the room. Check room tracks before adding it again." else "Discard this selected audio?", 15, 0xFFF2F5FB.toInt(), false))
        ui.gap(content, 16)
        ui.add(content, ui.command("Keep editing", false) { popup.dismiss() })
        ui.gap(content, 8)
        // If the screen became invalid while the dialog was open, the dialog only closes and the
        // upload is not cancelled.
        ui.add(content, ui.destructiveCommand(if (draft.uploading) "Cancel and return" else "Discard audio") { popup.dismiss(); if (valid()) { model.upload.cancel(); finish() } })
        NativeDialog.show(ui, popup, content, Gravity.BOTTOM)
    }
    override fun onSaveInstanceState(out: Bundle) {
        if (::model.isInitialized) {
            // preparing also counts as selected, since a file was chosen even before its media is
            // ready.
            out.putBoolean("attempted", model.upload.state.value.attempted); out.putBoolean("selected", model.upload.state.value.media != null || model.upload.state.value.preparing)
        }
        super.onSaveInstanceState(out)
    }
    /**
     * Collectors stop while the screen is hidden, and the dialog is dismissed so it is not left
     * open once the activity stops.
     */
    override fun onStop() { observers?.cancel(); dialog?.dismiss(); super.onStop() }
    override fun onDestroy() { scope.cancel(); super.onDestroy() }
}
