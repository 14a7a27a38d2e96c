/*
 * Runs the voice-message flow for a direct-message conversation: a record button, an inline error
 * line, and a modal dialog that shows the duration, input level, phase, and stop and discard
 * controls. A tap resolves an attachment scope and checks that no send, attachment, room or call
 * is active. It asks for microphone permission if needed, then starts app.voiceNotes. update() is
 * the single refresh point that rebuilds the button state, the error text and the dialog from
 * shared app state, so it must run whenever that state changes. pause() and leave() end any
 * recording, and leave() also drops every view reference.
 */
package ir.alrelix.mobile

import android.Manifest
import android.app.Dialog
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import ir.alrelix.mobile.data.VoiceCapturePhase
import ir.alrelix.mobile.model.AttachmentScope
import ir.alrelix.mobile.model.VoiceNote
import kotlin.math.sqrt

class VoiceNoteComposer(private val activity: ConnectedActivity, private val ui: DesignSystem, private val app: NativeApplication, private val current: (AttachmentScope) -> Boolean) {
    private var record: FrameLayout? = null
    private var error: TextView? = null
    private var dialog: Dialog? = null
    private var time: TextView? = null
    private var meter: ProgressBar? = null
    private var status: TextView? = null
    private var stop: FrameLayout? = null
    /**
     * Holds the scope that is waiting on the permission result. While it is non-null, further taps
     * are ignored.
     */
    private var pending: AttachmentScope? = null
    private val permission = activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val boundary = pending
        pending = null
        // The conversation may have changed while the system prompt was open, so ownership and
        // currency are checked again before recording starts.
        if (boundary == null || !app.attachments.owns(boundary)) return@registerForActivityResult
        if (granted && current(boundary)) start(boundary)
        else Toast.makeText(activity, if (granted) "Microphone permission enabled. Tap record to begin." else "Microphone permission is needed to record a voice message.", Toast.LENGTH_LONG).show()
    }

    /**
     * The created button is kept in record so that update() can enable it, dim it and change its
     * tooltip.
     */
    fun button(context: String) = ui.iconButton("mic", "Record voice message", 0xFF7FA8FF.toInt(), false) {
        val boundary = app.attachments.scope("dm", context) ?: return@iconButton
        if (!canStart(boundary)) return@iconButton
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            start(boundary); return@iconButton
        }
        // Only one permission request may be in flight at a time.
        if (pending != null) return@iconButton
        pending = boundary
        // If the launch fails, pending is cleared so that a later tap can try again rather than
        // being blocked forever.
        if (runCatching { permission.launch(Manifest.permission.RECORD_AUDIO) }.isFailure) {
            pending = null
            Toast.makeText(activity, "Microphone permission could not be requested.", Toast.LENGTH_LONG).show()
        }
    }.also { record = it; it.tag = "dm-record" }

    fun attach(parent: LinearLayout) {
        error = ui.text("", 12, 0xFFEFC681.toInt(), false).apply {
            setPaddingRelative(ui.dp(16f), ui.dp(6f), ui.dp(16f), ui.dp(6f)); accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }.also { ui.add(parent, it) }
        // Runs straight away so the new error line shows the current state and not blank text.
        update()
    }

    private fun canStart(boundary: AttachmentScope) = current(boundary) && app.attachments.owns(boundary) &&
        !app.voiceNotes.state.value.busy && !app.social.state.value.sending && !app.attachments.state.value.busy &&
        (app.attachments.state.value.name.isBlank() || app.attachments.state.value.download) &&
        app.mediaGrant.value == null && app.callState.value.status in setOf("idle", "failed") && app.directCalls.state.value.call == null

    private fun start(boundary: AttachmentScope) {
        if (canStart(boundary) && app.voiceNotes.start(boundary)) update()
    }

    fun update() {
        // With no peer, activeBoundary is null and the record button stays disabled.
        val activeBoundary = app.social.state.value.peer?.id?.let { app.attachments.scope("dm", it) }
        val state = app.voiceNotes.state.value
        record?.run {
            isEnabled = activeBoundary?.let(::canStart) == true; alpha = if (isEnabled) 1f else 0.4f
            tooltipText = if (app.mediaGrant.value != null || app.directCalls.state.value.call != null) "Leave your room or call before recording a voice message" else if (app.attachments.state.value.name.isNotBlank()) "Remove the attachment before recording" else "Record voice message"
        }
        // An error is shown only when it belongs to the conversation on screen, so errors from
        // another scope stay hidden.
        error?.run { text = if (state.boundary == activeBoundary) state.error.orEmpty() else ""; visibility = if (text.isBlank()) View.GONE else View.VISIBLE }
        val boundary = state.boundary
        // The dialog closes when nothing is recording or the recording belongs to a scope that is
        // no longer current.
        if (!state.busy || boundary == null || !current(boundary)) { dismiss(); return }
        if (dialog == null) show()
        time?.text = VoiceNote.time(state.duration)
        // Square-root scale so quieter input still moves the meter visibly.
        meter?.progress = (sqrt(state.level.toDouble() / Short.MAX_VALUE) * 100).toInt()
        status?.setText(when (state.phase) {
            VoiceCapturePhase.STARTING -> R.string.voice_note_starting
            VoiceCapturePhase.STOPPING -> R.string.voice_note_preparing
            else -> R.string.voice_note_recording
        })
        // Stop is enabled only while RECORDING, which keeps finish() from running during the
        // starting or stopping phases.
        stop?.isEnabled = state.phase == VoiceCapturePhase.RECORDING
    }

    private fun show() {
        val body = ui.column().apply { setPaddingRelative(ui.dp(20f), 0, ui.dp(20f), ui.dp(20f)) }
        val header = ui.row().apply { setPaddingRelative(ui.dp(20f), ui.dp(12f), ui.dp(8f), ui.dp(12f)) }
        header.addView(ui.text("Voice message", 19, 0xFFF2F5FB.toInt(), true), ui.weight())
        // The header close button calls finish(), so the recording is kept rather than discarded.
        header.addView(ui.iconButton("x", "Stop and keep recording", 0xFFA3ADC4.toInt(), false) { app.voiceNotes.finish() })
        ui.add(body, ui.text(activity.getString(R.string.voice_note_to, app.social.state.value.peer?.name.orEmpty()), 13, 0xFFA3ADC4.toInt(), false))
        time = ui.text("0:00", 32, 0xFFF2F5FB.toInt(), true).apply { gravity = Gravity.CENTER; fontFeatureSettings = "tnum"; contentDescription = "Recording duration"; setPaddingRelative(0, ui.dp(16f), 0, ui.dp(4f)) }.also { ui.add(body, it) }
        status = ui.text("Starting microphone", 13, 0xFFFF8090.toInt(), true).apply { gravity = Gravity.CENTER; accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }.also { ui.add(body, it) }
        val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100; progressTintList = ColorStateList.valueOf(0xFF7FA8FF.toInt()); progressBackgroundTintList = ColorStateList.valueOf(0xFF263049.toInt())
            contentDescription = "Microphone level"; importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        meter = bar
        ui.gap(body, 16); body.addView(bar, ui.params(-1, 8)); ui.gap(body, 8)
        ui.add(body, ui.text("5 minute limit", 12, 0xFFA3ADC4.toInt(), false).also { it.gravity = Gravity.END })
        ui.gap(body, 16)
        val controls = ui.row().apply { gravity = Gravity.CENTER }
        controls.addView(ui.iconButton("trash_2", "Discard recording", 0xFFFF8090.toInt(), false) { app.voiceNotes.discard() })
        controls.addView(ui.iconButton("square", "Stop recording", 0xFF7FA8FF.toInt(), true) { app.voiceNotes.finish() }.also { stop = it }); ui.add(body, controls)
        val created = Dialog(activity); dialog = created
        // dismiss() clears dialog before it closes the window, so this check fails there and
        // finish() is skipped. When the user closes the dialog directly, a busy recording is
        // finished, and the view references are cleared only if this is still the current dialog.
        created.setOnDismissListener { if (dialog === created) { dialog = null; time = null; meter = null; status = null; stop = null; if (app.voiceNotes.state.value.busy) app.voiceNotes.finish() } }
        NativeDialog.show(ui, created, body, pinnedHeader = header)
    }

    /**
     * References are cleared before dismissing, so the listener treats this as a dismissal made by
     * the code.
     */
    private fun dismiss() { val open = dialog; dialog = null; time = null; meter = null; status = null; stop = null; open?.dismiss() }
    fun pause() { app.voiceNotes.finish(); dismiss() }
    /**
     * Clearing pending makes a late permission result return early. After this call the button and
     * error references are gone until button() and attach() run again.
     */
    fun leave() { pending = null; pause(); app.voiceNotes.dismissError(); record = null; error = null }
}
