/*
 * Builds a post composer screen entirely in code and keeps it in step with two state flows on the
 * shared PostComposerModel: publisher state for the upload and media state for picked files. Every
 * state change, text edit or tap ends in update(), which re-derives enablement, counters, progress
 * and feedback, then redraws the media list only when its identity changed. Most actions first
 * check valid(), so the screen goes inert if the session captured at creation no longer matches
 * the signed-in account. Typed fields survive recreation through the saved-state Bundle, while
 * picked media does not, so a notice is shown instead. Once the publisher reports a post id, the
 * composer opens that post and finishes.
 */
package ir.alrelix.mobile

import android.app.Dialog
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import ir.alrelix.mobile.call.CallActionController
import ir.alrelix.mobile.data.SessionState
import ir.alrelix.mobile.model.PostTextLimit
import ir.alrelix.mobile.model.VoiceNote
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class CreatePostActivity : LiveVideoHostActivity() {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope; Main.immediate runs
     * collectors on the UI thread without an extra dispatch when already there. The scope is
     * cancelled in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var ui: DesignSystem
    lateinit var model: PostComposerModel
    /**
     * owner and token are captured once in onCreate, and valid() compares them with the live
     * session, so an account switch or re-login makes later callbacks do nothing.
     */
    private var owner: String? = null
    private var token: String? = null
    /**
     * Only "friends" or "public" are ever stored; restore falls back to "friends" for anything
     * else.
     */
    private var audience = "friends"
    /**
     * Collector job started in onStart and cancelled in onStop, so updates run only while the
     * screen is visible.
     */
    private var observers: Job? = null
    /**
     * update() can run many times after a post id appears; this flag makes PostActivity start only
     * once.
     */
    private var openedPost = false
    private lateinit var text: EditText
    private lateinit var alt: EditText
    private lateinit var spoiler: Switch
    private lateinit var topic: Spinner
    private lateinit var count: TextView
    private lateinit var altCount: TextView
    private lateinit var summary: TextView
    private lateinit var files: LinearLayout
    private lateinit var add: View
    private lateinit var progress: ProgressBar
    private lateinit var cancel: TextView
    private lateinit var feedback: TextView
    private lateinit var submit: TextView
    private lateinit var publicSegment: TextView
    private lateinit var friendsSegment: TextView
    lateinit var dock: SettingsCallDock
    /**
     * Last identity list drawn by renderFiles; an equal list skips the rebuild.
     */
    private var rendered: Any? = null
    private var dialog: Dialog? = null
    /**
     * Shown in feedback only when no attempt, error or progress message takes priority; cleared
     * after a publish call that did not throw.
     */
    private var restoredNotice: String? = null
    /**
     * Indexed in parallel with the spinner labels; index 0 maps to the empty string, which
     * publish() turns into a null topic.
     */
    private val topics = listOf("", "gaming", "music", "art", "everyday")
    /**
     * Registered as a field so registration happens before the activity starts, as the Activity
     * Result API requires. The result is ignored if onCreate finished early without a model, or if
     * the session changed while the picker was open.
     */
    private val picker = registerForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { if (::model.isInitialized && valid()) model.picked(it, app) }

    val app: NativeApplication
        get() = application as NativeApplication

    /**
     * Order matters: the session is checked before any view exists, the model is initialized
     * before owns() is asked, and the UI is built last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        owner = intent.getStringExtra("actorId")
        token = app.account.state.value.session?.token
        // Finishing here leaves every lateinit view unset, which is why update,
        // onSaveInstanceState and closeDraft test isInitialized first.
        if (!valid()) { finish(); return }
        ui = DesignSystem(this)
        model = ViewModelProvider(this)[PostComposerModel::class.java]
        // The ViewModel survives configuration changes, so initialized is false only for a fresh
        // instance, such as after process death. Combined with a saved hadMedia flag, that means
        // the picked files are gone.
        val firstCreation = !model.initialized
        model.initialize(
            app,
            app.account.state.value.session!!,
            savedInstanceState?.getBoolean(STATE_ATTEMPTED) == true
        )
        // Stops if the retained model reports it does not own the current session, for example a
        // model kept from a different account.
        if (!model.owns(app.account.state.value.session)) { finish(); return }
        if (firstCreation && savedInstanceState?.getBoolean(STATE_HAD_MEDIA) == true) {
            restoredNotice = "Media selection was cleared when Android closed the draft. Select the files again."
        }
        audience = savedInstanceState?.getString(STATE_AUDIENCE)
            ?.takeIf { it in setOf("friends", "public") } ?: "friends"
        val root = ui.column().apply { setBackgroundColor(0xFF070A12.toInt()) }
        setContentView(root)
        // On API 30 and later the window draws edge to edge and the root pads itself. The bottom
        // uses the larger of nav bar and keyboard: a 48px bar with an 800px keyboard gives 800px,
        // so the submit button sits above the keyboard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            root.setOnApplyWindowInsetsListener { view, insets ->
                val bars = insets.getInsets(WindowInsets.Type.systemBars())
                val keyboard = insets.getInsets(WindowInsets.Type.ime())
                view.setPadding(bars.left, bars.top, bars.right, maxOf(bars.bottom, keyboard.bottom))
                insets
            }
        }
        // Applied on every version; below API 30 it is the only keyboard handling.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        ui.add(
            root,
            ui.row().apply {
                setPaddingRelative(ui.dp(8f), ui.dp(8f), ui.dp(16f), ui.dp(8f))
                addView(ui.iconButton("arrow_left", "Close post composer", 0xFFF2F5FB.toInt(), false) { closeDraft() })
                addView(ui.heading("Create post", 18), ui.weight())
            }
        )
        val scroll = ScrollView(this).apply { isFillViewport = true }
        val bounded = FrameLayout(this)
        val content = ui.column().apply { setPaddingRelative(ui.dp(16f), ui.dp(8f), ui.dp(16f), ui.dp(16f)) }
        bounded.addView(content, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL))
        // Keep the form centered and no wider than 720dp on large screens.
        bounded.addOnLayoutChangeListener { _, left, _, right, _, _, _, _, _ ->
            val width = minOf(right - left, ui.dp(720f))
            // Assigning layoutParams triggers another layout pass, so it only happens on a real
            // width change; otherwise the listener would loop. A 1080px screen at density 3 gets
            // min(1080, 2160) = 1080.
            if (content.layoutParams.width != width) content.layoutParams = content.layoutParams.also { it.width = width }
        }
        scroll.addView(bounded)
        // Zero height with weight 1 lets the scroll area take all space between the header and the
        // submit row and dock.
        root.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        ui.row().also { audienceRow ->
            publicSegment = ui.segment("Public") { if (editable()) { audience = "public"; update() } }
            friendsSegment = ui.segment("Friends") { if (editable()) { audience = "friends"; update() } }
            audienceRow.addView(publicSegment, ui.weight())
            audienceRow.addView(friendsSegment, ui.weight())
        }.also { ui.add(content, it) }
        ui.gap(content, 16)
        text = ui.input("What's on your mind?", true).apply {
            minLines = 4; maxLines = 12
            // Caps the body at 1000 code points, the same total shown by the counter in update().
            filters = arrayOf(limit(1000))
            setText(savedInstanceState?.getString(STATE_TEXT).orEmpty())
        }
        ui.add(content, text)
        // Forced LTR so the count reads the same way in right-to-left locales.
        count = ui.text("", 12, 0xFFA3ADC4.toInt(), false).apply { gravity = Gravity.END; textDirection = View.TEXT_DIRECTION_LTR }
        ui.add(content, count)
        ui.gap(content, 12)
        val spoilerRow = ui.row()
        spoilerRow.addView(ui.text("Spoiler", 14, 0xFFF2F5FB.toInt(), true), ui.weight())
        spoiler = Switch(this).apply {
            contentDescription = "Post contains spoilers"
            minHeight = ui.dp(48f)
            isChecked = savedInstanceState?.getBoolean(STATE_SPOILER) == true
            buttonTintList = ColorStateList.valueOf(0xFF7FA8FF.toInt())
        }
        spoilerRow.addView(spoiler)
        ui.add(content, spoilerRow)
        ui.add(content, ui.text("Topic", 13, 0xFFA3ADC4.toInt(), false))
        topic = Spinner(this).apply {
            adapter = ArrayAdapter(
                this@CreatePostActivity,
                android.R.layout.simple_spinner_dropdown_item,
                listOf("No topic", "Gaming", "Music", "Art", "Everyday")
            )
            contentDescription = "Post topic"
            minimumHeight = ui.dp(48f)
            // The restored index is clamped to 0..4, the five spinner entries.
            setSelection(savedInstanceState?.getInt(STATE_TOPIC)?.coerceIn(0, 4) ?: 0)
        }
        ui.add(content, topic)
        ui.section(content, "Media", "")
        summary = ui.text("", 12, 0xFFA3ADC4.toInt(), false).apply { textDirection = View.TEXT_DIRECTION_LTR }
        ui.add(content, summary)
        ui.gap(content, 10)
        files = ui.column()
        ui.add(content, files)
        add = ui.commandWithIcon("Add photos, video or audio", "paperclip", false) {
            // beginPick() returning false means a pick cannot start now, so no picker is launched.
            // A launch failure, such as no activity handling the intent, is reported through
            // selectionError instead of crashing.
            if (valid() && model.media.beginPick()) {
                try { picker.launch(arrayOf("image/*", "video/*", "audio/*")) }
                catch (_: Exception) { model.media.selectionError() }
            }
        }
        ui.add(content, add)
        ui.gap(content, 16)
        alt = ui.input("Media description", true).apply {
            maxLines = 4
            // Media description is capped at 300 code points, matching its counter.
            filters = arrayOf(limit(300))
            setText(savedInstanceState?.getString(STATE_ALT).orEmpty())
        }
        ui.add(content, alt)
        altCount = ui.text("", 12, 0xFFA3ADC4.toInt(), false).apply { gravity = Gravity.END; textDirection = View.TEXT_DIRECTION_LTR }
        ui.add(content, altCount)
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            // Scale is 0..100 because update() writes a percentage.
            max = 100; progressTintList = ColorStateList.valueOf(0xFF7FA8FF.toInt()); visibility = View.GONE
        }
        ui.add(content, progress)
        cancel = ui.commandWithIcon("Cancel upload", "x", false) {
            val state = model.media.state.value
            // One button serves two roles: it cancels preparation or picking when those are
            // active, otherwise the upload.
            if (state.preparing || state.picking) model.media.cancelPreparation() else model.cancelUpload()
        }.apply { visibility = View.GONE }
        ui.add(content, cancel)
        // A polite live region makes screen readers announce feedback changes without
        // interrupting.
        feedback = ui.text("", 13, 0xFFA3ADC4.toInt(), false).apply { accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }
        ui.add(content, feedback)
        submit = ui.commandWithIcon("Publish post", "send", true) { publish() }
        ui.add(
            root,
            ui.column().also { command ->
                command.setPaddingRelative(ui.dp(16f), ui.dp(8f), ui.dp(16f), ui.dp(12f))
                ui.add(command, submit)
            }
        )
        // The dock's close action goes through closeDraft, so it asks before discarding a
        // non-empty draft, like Back does.
        dock = SettingsCallDock(
            ui,
            CallActionController(this),
            DesignSystem.compactChrome(
                resources.configuration.screenWidthDp,
                resources.configuration.screenHeightDp
            )
        ) { closeDraft() }
        ui.add(root, dock.view)
        // One watcher serves both fields; any edit refreshes counters and submit enablement
        // through update().
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) = update()
            override fun afterTextChanged(value: Editable?) = Unit
        }
        text.addTextChangedListener(watcher)
        alt.addTextChangedListener(watcher)
        // Back is always intercepted so a non-empty draft gets a confirmation dialog.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = closeDraft()
        })
        // Draws the initial state before onStart begins collecting the flows.
        update()
    }

    // Trims pasted or typed input so the field stays within the code point limit.
    private fun limit(maximum: Int) = InputFilter { source, start, end, destination, destinationStart, destinationEnd ->
        val addition = source.subSequence(start, end).toString()
        // An InputFilter replaces destination[destinationStart, destinationEnd) with source[start,
        // end). prefix reports how many chars of the addition fit under the code point limit,
        // taking the replaced range into account.
        val kept = PostTextLimit.prefix(
            addition,
            destination.toString(),
            destinationStart,
            destinationEnd,
            maximum
        )
        when {
            // Returning null keeps the addition unchanged; otherwise only the fitting prefix is
            // inserted. If prefix returns 2 for a 4-char paste, only the first 2 chars go in.
            kept == addition.length -> null
            else -> source.subSequence(start, start + kept)
        }
    }

    /**
     * These are the same conditions update() folds into mediaLocked; they gate audience taps and
     * media reorder and remove buttons.
     */
    private fun editable() = !model.media.state.value.locked &&
        !model.media.state.value.preparing &&
        !model.media.state.value.picking &&
        !model.lostAttempt

    /**
     * The captured owner must be non-null and equal the session user, the token must be unchanged,
     * the account must be signed in, and the activity must not be finishing.
     */
    private fun valid() = owner != null && owner == app.account.state.value.session?.userId &&
        token == app.account.state.value.session?.token &&
        app.account.state.value.status == SessionState.Status.SIGNED_IN &&
        !isFinishing

    private fun renderFiles() {
        val state = model.media.state.value
        // The identity covers only item ids in order plus the three flags, so upload progress
        // ticks do not recreate thumbnails. Reordering changes the id order and triggers a
        // rebuild.
        val identity = listOf(state.items.map { it.id }, state.locked, state.preparing, state.picking)
        if (rendered == identity) return
        rendered = identity
        files.removeAllViews()
        state.items.forEachIndexed { index, media ->
            ui.column().also { row ->
                row.setPaddingRelative(0, ui.dp(8f), 0, ui.dp(8f))
                ui.row().also { line ->
                    line.addView(PostMediaThumbnail(ui, media) { valid() && model.media.state.value.items.any { it.id == media.id } }, ui.params(64, 64))
                    // A null or zero duration yields an empty suffix, so only timed media shows a
                    // time.
                    val duration = media.durationMs
                        ?.takeIf { it > 0 }
                        ?.let { "  ·  ${VoiceNote.time(it)}" }
                        .orEmpty()
                    line.addView(
                        ui.labels(
                            media.name,
                            "${media.type.replaceFirstChar { it.uppercase() }}  ·  " + android.text.format.Formatter.formatShortFileSize(this, media.size) + duration
                        ).apply {
                            setPaddingRelative(ui.dp(12f), 0, 0, 0)
                            (getChildAt(0) as? TextView)?.apply {
                                maxLines = 2
                                ellipsize = TextUtils.TruncateAt.END
                            }
                        },
                        ui.weight()
                    )
                }.also { ui.add(row, it) }
                ui.row().also { actions ->
                    actions.gravity = Gravity.CENTER_VERTICAL or Gravity.END
                    // Positions are 1-based: the second of three items passes 2 and 3 to the
                    // string resource.
                    actions.addView(
                        ui.text(
                            getString(
                                R.string.post_media_position,
                                index + 1,
                                state.items.size
                            ),
                            12,
                            0xFFA3ADC4.toInt(),
                            false
                        ).apply { textDirection = View.TEXT_DIRECTION_LTR },
                        ui.weight()
                    )
                    actions.addView(
                        ui.iconButton("chevron_up", "Move media ${index + 1} earlier", 0xFFA3ADC4.toInt(), false) {
                            // The first item cannot move earlier and the last cannot move later;
                            // each move shifts by one place.
                            model.media.move(media.id, -1)
                        }.apply { isEnabled = editable() && index > 0 }
                    )
                    actions.addView(
                        ui.iconButton("chevron_down", "Move media ${index + 1} later", 0xFFA3ADC4.toInt(), false) {
                            model.media.move(media.id, 1)
                        }.apply { isEnabled = editable() && index < state.items.lastIndex }
                    )
                    actions.addView(
                        ui.iconButton("x", "Remove media ${index + 1}", 0xFFA3ADC4.toInt(), false) {
                            model.media.remove(media.id)
                        }.apply { isEnabled = editable() }
                    )
                }.also { ui.add(row, it) }
            }.also { ui.add(files, it) }
            ui.divider(files)
        }
    }

    /**
     * The model may reject the draft with IllegalArgumentException; that is turned into a notice
     * rather than a crash, and update() runs either way to show the outcome.
     */
    private fun publish() {
        if (!valid()) return
        try {
            model.publish(
                text = text.text.toString(),
                audience = audience,
                spoiler = spoiler.isChecked,
                topic = topics.getOrNull(topic.selectedItemPosition)?.takeIf { it.isNotEmpty() },
                alt = alt.text.toString()
            )
            restoredNotice = null
        } catch (_: IllegalArgumentException) {
            restoredNotice = getString(R.string.post_invalid_draft)
        }
        update()
    }

    /**
     * Returns early before views exist (feedback is assigned late in onCreate) or once the session
     * no longer matches.
     */
    fun update() {
        if (!::feedback.isInitialized || !valid()) return
        val state = model.publisher.state.value
        val media = model.media.state.value
        val mediaLocked = media.locked ||
            media.preparing ||
            media.picking ||
            model.lostAttempt
        ui.segmentState(publicSegment, audience == "public")
        ui.segmentState(friendsSegment, audience == "friends")
        publicSegment.isEnabled = !mediaLocked
        friendsSegment.isEnabled = !mediaLocked
        text.isEnabled = !mediaLocked
        alt.isEnabled = !mediaLocked
        topic.isEnabled = !mediaLocked
        spoiler.isEnabled = !mediaLocked
        // At most four items: the add button is disabled once four are selected.
        add.isEnabled = !mediaLocked && media.items.size < 4
        // Counts code points, not chars, so an emoji made of a surrogate pair counts once,
        // matching the input filter.
        count.text = getString(
            R.string.post_character_count,
            text.text.toString().codePointCount(0, text.length()),
            1000
        )
        altCount.text = getString(
            R.string.post_character_count,
            alt.text.toString().codePointCount(0, alt.length()),
            300
        )
        val bytes = media.items.sumOf { it.size }
        summary.text = getString(
            R.string.post_media_count,
            media.items.size,
            android.text.format.Formatter.formatShortFileSize(this, bytes)
        )
        // A locked draft can always be retried; otherwise there must be text or media.
        submit.isEnabled = !model.lostAttempt &&
            !state.busy &&
            !media.preparing &&
            !media.picking &&
            (media.locked || text.text.isNotBlank() || media.items.isNotEmpty())
        submit.text = if (state.busy) "Publishing" else if (media.locked) "Retry publishing" else "Publish post"
        cancel.visibility = if (state.busy || media.preparing || media.picking) View.VISIBLE else View.GONE
        cancel.text = if (media.preparing || media.picking) "Cancel preparation" else "Cancel upload"
        progress.visibility = if (state.busy || media.preparing) View.VISIBLE else View.GONE
        // Indeterminate while preparing or when there are no bytes to measure; otherwise a percent
        // of uploaded over total bytes, clamped to 0..100. With 3,000,000 of 12,000,000 bytes
        // sent: 3,000,000 × 100 / 12,000,000 = 25.
        progress.isIndeterminate = media.preparing || bytes == 0L
        progress.progress = if (bytes > 0) {
            (state.bytes * 100 / bytes).coerceIn(0L, 100L).toInt()
        } else {
            0
        }
        // A publisher error takes precedence over a media error.
        val error = state.error ?: media.error
        // Checks run in priority order: lost attempt, then error, then preparation size, then
        // upload progress, then the restored notice.
        feedback.text = when {
            model.lostAttempt -> "Android closed an earlier publishing attempt. Check your profile before starting a new post."
            error != null -> error
            media.preparing -> getString(
                R.string.post_prepare_progress,
                android.text.format.Formatter.formatShortFileSize(this, media.bytes)
            )
            state.busy -> if (bytes > 0) {
                getString(
                    R.string.post_upload_progress,
                    android.text.format.Formatter.formatShortFileSize(this, state.bytes),
                    android.text.format.Formatter.formatShortFileSize(this, bytes)
                )
            } else {
                "Publishing post"
            }
            else -> restoredNotice.orEmpty()
        }
        feedback.setTextColor(if (error != null || model.lostAttempt) 0xFFEFC681.toInt() else 0xFFA3ADC4.toInt())
        renderFiles()
        // A post id means the publish succeeded: the composer opens the post for the same actor
        // and finishes.
        if (state.postId != null && !openedPost) {
            openedPost = true
            startActivity(
                Intent(this, PostActivity::class.java)
                    .putExtra("actorId", owner)
                    .putExtra("postId", state.postId)
            )
            finish()
        }
    }

    override fun onStart() {
        super.onStart()
        // If onCreate finished early, the model was never set, so collection is skipped.
        if (isFinishing) return
        observers = scope.launch {
            // coroutineScope keeps both collectors under the one job, so cancelling observers
            // stops both.
            coroutineScope {
                observeForegroundState(model.publisher.state) { update() }
                observeForegroundState(model.media.state) { update() }
            }
        }
    }

    override fun onStop() {
        observers?.cancel()
        // The dialog is dismissed so it does not outlive the visible activity.
        dialog?.dismiss()
        super.onStop()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    override fun onSaveInstanceState(out: Bundle) {
        // Nothing is saved when onCreate finished before building the views.
        if (::text.isInitialized) {
            out.putString(STATE_TEXT, text.text.toString())
            out.putString(STATE_ALT, alt.text.toString())
            out.putString(STATE_AUDIENCE, audience)
            out.putBoolean(STATE_SPOILER, spoiler.isChecked)
            out.putInt(STATE_TOPIC, topic.selectedItemPosition)
            val state = model.media.state.value
            // Records whether media existed or was in progress, so a fresh model on restore can
            // warn that the selection was cleared.
            out.putBoolean(
                STATE_HAD_MEDIA,
                state.items.isNotEmpty() || state.preparing || state.picking
            )
            // Passed back to model.initialize on recreation, so a locked or lost attempt is
            // remembered.
            out.putBoolean(STATE_ATTEMPTED, state.locked || model.lostAttempt)
        }
        super.onSaveInstanceState(out)
    }

    /**
     * Closes at once when the draft is empty, with no media and no locked or preparing upload.
     * Otherwise it shows a confirmation, replacing any dialog already open.
     */
    private fun closeDraft() {
        if (!::text.isInitialized) {
            finish(); return
        }
        val state = model.media.state.value
        if (text.text.isEmpty() &&
            alt.text.isEmpty() &&
            state.items.isEmpty() &&
            !state.locked &&
            !state.preparing
        ) {
            finish()
            return
        }
        dialog?.dismiss()
        val created = Dialog(this).also { dialog = it }
        val body = ui.column().apply { setPadding(ui.dp(20f), ui.dp(16f), ui.dp(20f), ui.dp(16f)) }
        ui.add(body, ui.text("Discard post draft?", 20, 0xFFF2F5FB.toInt(), true))
        ui.gap(body, 12)
        ui.add(
            body,
            ui.text(
                if (state.locked || model.lostAttempt) {
                    "An earlier attempt may already have been published. Check your profile before creating a new post."
                } else {
                    "Your text and selected media will be removed from this draft."
                },
                15,
                0xFFA3ADC4.toInt(),
                false
            )
        )
        ui.gap(body, 20)
        ui.add(body, ui.command("Keep editing", false) { created.dismiss() })
        ui.gap(body, 8)
        ui.add(
            body,
            ui.destructiveCommand("Discard") {
                created.dismiss()
                finish()
            }
        )
        NativeDialog.show(ui, created, body)
    }

    /**
     * Bundle keys for draft fields written in onSaveInstanceState and read back in onCreate.
     */
    companion object {
        private const val STATE_TEXT = "text"
        private const val STATE_ALT = "alt"
        private const val STATE_AUDIENCE = "audience"
        private const val STATE_SPOILER = "spoiler"
        private const val STATE_TOPIC = "topic"
        private const val STATE_HAD_MEDIA = "hadMedia"
        private const val STATE_ATTEMPTED = "attempted"
    }
}
