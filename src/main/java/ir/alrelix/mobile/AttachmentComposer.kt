/*
 * Builds attachment controls for a composer panel and for attachments shown in messages, using
 * app.attachments as shared state. attach creates the panel, and update rebuilds it from
 * app.attachments.state only when the state for the current scope changes. button and content
 * store their target in pendingPick or pendingDownload, then start a system picker or save dialog;
 * the registered result callbacks read and clear that target. Only one voice preview or image
 * dialog is open at a time, and close tears down either one. The launchers are registered in the
 * constructor, so the composer has to be created before the activity reaches STARTED.
 */
package ir.alrelix.mobile

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.text.format.Formatter
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import ir.alrelix.mobile.model.AttachmentScope
import ir.alrelix.mobile.model.MessageAttachment
import ir.alrelix.mobile.model.VoiceNote
import java.util.Locale
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.combine

internal class AttachmentComposer(
    private val activity: ConnectedActivity,
    private val ui: DesignSystem,
    private val app: NativeApplication,
) {
    /**
     * Scope from the last attach or update call; when it is null, update leaves the panel empty.
     */
    private var boundary: AttachmentScope? = null
    private var panel: LinearLayout? = null
    private var voicePreview: VoiceNotePreview? = null
    private var dialog: Dialog? = null
    private var imageJob: Job? = null
    /**
     * Last state that update drew, compared with ==; attach resets it to null so the first update
     * always draws.
     */
    private var last: Any? = null
    /**
     * The caption and reply suppliers are read only when Send is tapped, so the send uses the text
     * present at that moment.
     */
    private var caption: () -> String? = { "" }
    private var reply: () -> String? = { null }
    private val picker: ActivityResultLauncher<Array<String>> =
        activity.registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            val target = app.attachments.pendingPick; app.attachments.pendingPick = null
            // A result for a scope that app.attachments no longer owns is dropped.
            if (uri == null || target == null || !app.attachments.owns(target)) return@registerForActivityResult
            app.attachments.pick(uri, target)
        }
    private val exporter: ActivityResultLauncher<MessageAttachment> =
        activity.registerForActivityResult(object : ActivityResultContract<MessageAttachment, Uri?>() {
            override fun createIntent(context: Context, input: MessageAttachment): Intent =
                Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(input.mimeType()).putExtra(Intent.EXTRA_TITLE, input.name)
            // A cancelled save dialog returns null even if the intent carries data.
            override fun parseResult(resultCode: Int, intent: Intent?): Uri? = intent?.data.takeIf {
                resultCode == Activity.RESULT_OK
            }
        }) { uri ->
            val target = app.attachments.pendingDownload; app.attachments.pendingDownload = null
            if (uri != null && target != null) app.attachments.download(uri, target.first, target.second, target.third)
        }

    fun close() {
        voicePreview?.close(); voicePreview = null; imageJob?.cancel(); imageJob = null
        // dialog is cleared before dismiss, so the dismiss listener's identity check fails and
        // does not repeat this cleanup.
        val current = dialog; dialog = null
        current?.dismiss()
    }

    fun attach(root: LinearLayout, kind: String, context: String, caption: () -> String? = { "" }, reply: () -> String? = { null }) {
        boundary = app.attachments.scope(kind, context)
        this.caption = caption; this.reply = reply
        val layout = ui.column().apply { setPaddingRelative(ui.dp(12f), 0, ui.dp(12f), 0) }
        panel = layout
        root.addView(layout)
        last = null
        update(kind, context)
    }

    fun button(kind: String, context: String): FrameLayout = ui.iconButton("paperclip", "Attach a file", -6050364, false) {
        if (app.attachments.state.value.busy) return@iconButton
        app.attachments.scope(kind, context)?.let {
            app.attachments.pendingPick = it
            picker.launch(arrayOf("*/*"))
        }
    }

    // A side-by-side row only when the font scale leaves enough room for the name;
    // otherwise the name goes full width and the actions move below it.
    private fun attachmentRow(info: LinearLayout, commands: LinearLayout): LinearLayout = object : LinearLayout(activity) {
        // Starts as null, so the first measure always sets the layout params; after that they are
        // rewritten only when the mode flips.
        private var stacked: Boolean? = null
        init {
            gravity = Gravity.CENTER_VERTICAL
            addView(info, ui.weight()); addView(commands, ui.params(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        }
        override fun onMeasure(widthSpec: Int, heightSpec: Int) {
            // Measures the commands unconstrained to get their natural width before deciding the
            // layout.
            commands.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            // The minimum width grows with the font scale: ui.dp(162f) at scale 1.0 and
            // ui.dp(294f) at scale 2.0.
            val minimumInfoWidth = ui.dp(resources.configuration.fontScale * 132f + 30f)
            val available = MeasureSpec.getSize(widthSpec) - paddingLeft - paddingRight
            // An UNSPECIFIED width never stacks. Example with commands 96 wide at scale 1.0: an
            // available width of 300 leaves 204, which is at least 162, so the row stays side by
            // side. At scale 2.0 the row stacks.
            val needsStack = MeasureSpec.getMode(widthSpec) != MeasureSpec.UNSPECIFIED &&
                    available - commands.measuredWidth < minimumInfoWidth
            if (stacked != needsStack) {
                stacked = needsStack
                orientation = if (needsStack) VERTICAL else HORIZONTAL
                info.layoutParams = if (needsStack) ui.params(-1, -2) else ui.weight()
                commands.layoutParams = ui.params(if (needsStack) -1 else -2, -2)
                commands.gravity = Gravity.END or Gravity.CENTER_VERTICAL
            }
            super.onMeasure(widthSpec, heightSpec)
        }
    }

    fun update(kind: String, context: String) {
        boundary = app.attachments.scope(kind, context)
        val state = app.attachments.state.value
        // The shared state counts only if its scope equals this composer's non-null scope.
        val active = state.takeIf { it.scope == boundary && boundary != null }
        if (last == active) return
        last = active
        val layout = panel ?: return
        // The panel is cleared before the null check, so a state for another scope empties it.
        layout.removeAllViews()
        active ?: return
        val info = ui.row().apply {
            addView(ui.icon(if (active.voiceDuration == null) "paperclip" else "mic", 18, -8410881), ui.params(24, 24))
            val label = active.voiceDuration?.let { activity.getString(R.string.voice_note_attachment, VoiceNote.time(it)) } ?: active.name
            addView(ui.text(label, 13, -854533, true).apply {
                maxLines = 2; ellipsize = TextUtils.TruncateAt.END
                setPaddingRelative(ui.dp(8f), 0, 0, 0)
            }, ui.weight())
        }
        val commands = ui.row().apply {
            // Review is offered only for a voice note that is not transferring.
            if (active.voiceDuration != null && !active.busy) addView(ui.iconButton("play", "Review voice message", -8410881, false) {
                val scope = boundary ?: return@iconButton
                val recording = app.attachments.voicePreview(scope) ?: return@iconButton
                // Closes any open preview or image dialog first, so only one is shown.
                close()
                voicePreview = VoiceNotePreview(ui, recording) {
                    // The preview stays usable only while the same recording is still in this
                    // scope, no media grant is held and the call status is idle or failed.
                    app.attachments.voicePreview(scope) == recording &&
                        app.mediaGrant.value == null && app.callState.value.status in setOf("idle", "failed")
                }.also { it.show() }
            })
            // Send appears for an upload that is not busy and either has no error or allows a
            // retry. In the retry case the icon and label change to retry.
            if (!active.download && !active.busy && (active.error == null || active.retry)) {
                addView(ui.iconButton(if (active.retry) "refresh_cw" else "send", if (active.retry) "Retry attachment" else "Send attachment", -8410881, false) {
                    app.attachments.send(caption().orEmpty(), reply())
                })
            }
            // The same button cancels a running transfer or removes an idle attachment. Only the
            // label differs.
            addView(ui.iconButton("x", if (active.busy) "Cancel transfer" else "Remove attachment", -6050364, false) {
                app.attachments.clear()
            })
        }
        ui.add(layout, attachmentRow(info, commands))
        if (active.busy) {
            val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
                // A size of zero or less makes the bar indeterminate. Otherwise progress is
                // written*100/size, e.g. 512 of 2048 gives 25, clamped to 0..100.
                max = 100; isIndeterminate = active.size <= 0
                progress = if (active.size > 0) (active.written * 100 / active.size).coerceIn(0, 100).toInt() else 0
            }
            ui.add(layout, bar)
            // Shows "written / size", or only the written amount when the size is unknown.
            ui.add(layout, ui.text(Formatter.formatFileSize(activity, active.written) + if (active.size > 0) " / " + Formatter.formatFileSize(activity, active.size) else "", 12, -6050364, false))
        }
        active.error?.let {
            // Announce the error to accessibility services as a polite live update.
            val error = ui.text(it, 12, -1063295, false); error.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            ui.add(layout, error)
        }
    }

    fun content(parent: LinearLayout, id: String, file: MessageAttachment, kind: String, context: String, voice: Boolean = false) {
        // Nothing is drawn when scope returns null.
        val scope = app.attachments.scope(kind, context) ?: return
        val info = ui.row().apply {
            gravity = Gravity.CENTER_VERTICAL; setPaddingRelative(0, ui.dp(8f), 0, ui.dp(4f))
            val icon = if (voice) "mic" else when (file.type) { "video" -> "video"; "audio" -> "music"; "image" -> "image"; else -> "paperclip" }
            addView(ui.icon(icon, 22, -8410881), ui.params(30, 30))
            addView(ui.labels(if (voice) "Voice message" else file.name, Formatter.formatFileSize(activity, file.size)), ui.weight())
        }
        val commands = ui.row().apply {
            // Unavailable files show "Expired" instead of play and save buttons.
            if (file.available()) {
                if (file.type in setOf("audio", "video")) addView(ui.iconButton("play", "Play attachment: ${file.name}", -8410881, false) {
                    // Checks again at tap time that the attachment is still in scope, then passes
                    // the scope owner and identifiers to RecordedMediaActivity.
                    if (app.attachments.contains(scope, id, file)) activity.startActivity(Intent(activity, RecordedMediaActivity::class.java)
                        .putExtra("actorId", scope.owner).putExtra("attachmentId", id)
                        .putExtra("attachmentKind", kind).putExtra("attachmentContext", context))
                })
                addView(ui.iconButton("download", "Save attachment: ${file.name}", -6050364, false) {
                    if (app.attachments.contains(scope, id, file)) {
                        // The target is stored before launch so the exporter callback can find it.
                        app.attachments.pendingDownload = Triple(scope, id, file)
                        exporter.launch(file)
                    }
                })
            } else {
                addView(ui.text("Expired", 12, -6050364, false))
            }
        }
        ui.add(parent, attachmentRow(info, commands))
        if (file.type == "image" && file.available()) {
            // Inline preview only for common image formats.
            val extension = file.url.substringAfterLast('.').lowercase(Locale.ROOT)
            if (extension in setOf("png", "jpg", "jpeg", "gif", "webp")) {
                val image = NativeImageView(activity, ui, file.url, 180, file.name, false)
                parent.addView(image, ui.params(-1, 180))
                ui.action(image, "Open attachment image: ${file.name}") { showImage(scope, id, file) }
            }
        }
    }

    /**
     * Opens a dialog with the full image, which closes itself as soon as the attachment is no
     * longer in scope.
     */
    private fun showImage(scope: AttachmentScope, id: String, file: MessageAttachment) {
        if (!app.attachments.contains(scope, id, file)) return
        close()
        val panel = ui.column().apply {
            setPadding(ui.dp(16f), ui.dp(12f), ui.dp(16f), ui.dp(16f)); ui.surface(this, -15920608, 8, 0)
            ui.add(this, ui.row().apply {
                addView(ui.text(file.name, 16, -854533, true), ui.weight())
                addView(ui.iconButton("x", "Close attachment image", -6050364, false) { close() })
            })
            // Height is the smaller of ui.dp(560f) and the screen height minus ui.dp(200f), but
            // never below ui.dp(120f). It is divided by density before being passed to ui.params.
            val imageHeight = minOf(ui.dp(560f), activity.resources.displayMetrics.heightPixels - ui.dp(200f)).coerceAtLeast(ui.dp(120f))
            addView(NativeImageView(activity, ui, file.url, 1280, file.name, false),
                ui.params(-1, (imageHeight / activity.resources.displayMetrics.density).toInt()))
        }
        val current = Dialog(activity).also { dialog = it }
        // Clears state only if this dialog is still the current one, so a late dismiss of an older
        // dialog leaves a newer dialog and its job alone.
        current.setOnDismissListener {
            if (dialog === current) {
                imageJob?.cancel(); imageJob = null; dialog = null
            }
        }
        NativeDialog.show(ui, current, panel)
        // Close the image once the attachment is no longer available: on account, room
        // or social changes, and on a check every second.
        imageJob = app.scope.launch(start = CoroutineStart.LAZY) {
            coroutineScope {
                launch {
                    // combine emits whenever the account, room or social state changes, and each
                    // emission checks availability again.
                    combine(app.account.state, app.rooms.state, app.social.state) { _, _, _ -> }
                        .collect { if (!app.attachments.contains(scope, id, file)) close() }
                }
                // The one-second poll also catches expiry that none of those flows report.
                launch {
                    while (isActive) {
                        delay(1_000)
                        if (!app.attachments.contains(scope, id, file)) close()
                    }
                }
            }
        }
        imageJob?.start()
    }
}
