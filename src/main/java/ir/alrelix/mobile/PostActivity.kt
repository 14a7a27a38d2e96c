/*
 * Shows one post, its replies and a reply composer, and works only while the actor id and session
 * token captured at creation still match the signed-in account; render and every action check
 * owned() and do nothing, or finish, once they differ. onCreate builds the view tree, restores the
 * draft and wires the composer, the PostController and the call dock. onStart runs startCollectors
 * inside a child job that onStop cancels, and onDestroy cancels the whole scope. render compares
 * string signatures of the post and reply state with the last drawn ones, so views are rebuilt
 * only when something shown has changed.
 */
package ir.alrelix.mobile

import android.app.AlertDialog
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.isVisible
import ir.alrelix.mobile.call.CallActionController
import ir.alrelix.mobile.data.PostRepository
import ir.alrelix.mobile.data.PostSnapshot
import ir.alrelix.mobile.model.PostCard
import ir.alrelix.mobile.model.PostFields
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** Native post screen showing a post, its replies and a reply composer. */
class PostActivity : LiveVideoHostActivity() {
    /**
     * Runs on the main thread, and the SupervisorJob keeps one failed child from cancelling the
     * others; onDestroy cancels it.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal lateinit var repository: PostRepository
    private lateinit var ui: DesignSystem
    internal lateinit var controller: PostController
    private lateinit var input: EditText
    private lateinit var send: FrameLayout
    private lateinit var more: TextView
    internal lateinit var dock: SettingsCallDock
    private lateinit var postRows: LinearLayout
    private lateinit var feedback: TextView
    private lateinit var replyRows: LinearLayout
    /**
     * Stays empty until onCreate reads the intent; an invalid id finishes the screen before
     * repository and controller are assigned.
     */
    internal var id = ""
    /**
     * owner and token are read once in onCreate and never refreshed, so signing out or switching
     * accounts makes owned() false for the rest of this screen's life.
     */
    private var owner: String? = null
    private var token: String? = null
    private var observers: Job? = null
    internal var refresh: Job? = null
    private var confirmation: AlertDialog? = null
    /**
     * Signatures of the last drawn post and reply state; the real signatures always include flag
     * text, so clearing these forces the next render to rebuild both sections.
     */
    private var renderedPost = ""
    private var renderedReplies = ""
    internal val app get() = application as NativeApplication

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = DesignSystem(this)
        owner = intent.getStringExtra("actorId")
        id = intent.getStringExtra("postId").orEmpty()
        token = app.account.state.value.session?.token
        if (!owned() || !PostFields.validId(id)) {
            finish()
            return
        }
        repository = app.postRepository()
        // The first callback clears both signatures and redraws everything; the replies callback
        // scrolls the top of the reply list, up to 160dp of it, into view.
        controller = PostController(this, ui, {
            renderedPost = ""
            renderedReplies = ""
            render(repository.state.value)
        }, detail = true, replies = {
            replyRows.requestRectangleOnScreen(Rect(0, 0, replyRows.width, minOf(replyRows.height, ui.dp(160f))), true)
        })
        val layout = ui.column().apply { setBackgroundColor(0xFF070A12.toInt()) }
        setContentView(layout)
        // On API 30 and later the layout draws edge to edge and pads its bottom by the larger of
        // the navigation bar and keyboard insets, keeping the composer above the keyboard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            layout.setOnApplyWindowInsetsListener { v, insets ->
                val bars = insets.getInsets(android.view.WindowInsets.Type.systemBars())
                val keyboard = insets.getInsets(android.view.WindowInsets.Type.ime())
                v.setPadding(bars.left, bars.top, bars.right, maxOf(bars.bottom, keyboard.bottom))
                insets
            }
        }
        // Older releases rely on resize mode to keep the composer visible.
        @Suppress("DEPRECATION")
        window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        ui.row().also { bar ->
            bar.setPaddingRelative(ui.dp(8f), ui.dp(8f), ui.dp(12f), ui.dp(8f))
            bar.addView(ui.iconButton("arrow_left", "Back to Zand", 0xFFF2F5FB.toInt(), false) { finish() })
            bar.addView(ui.text("Post", 19, 0xFFF2F5FB.toInt(), true), ui.weight())
            bar.addView(ui.iconButton("refresh_cw", "Refresh post", 0xFFA3ADC4.toInt(), false) { reload() })
            ui.add(layout, bar)
        }
        val scroll = ScrollView(this)
        val content = FrameLayout(this)
        val column = ui.column().also {
            it.setPaddingRelative(ui.dp(16f), 0, ui.dp(16f), ui.dp(16f))
            content.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL))
        }
        // Caps the column at 720dp; if the frame is 2000px wide and ui.dp(720f) gives 1890, the
        // column becomes 1890px and stays centred, while narrower frames use their full width.
        // Params are only replaced when the width differs, so no needless relayout follows.
        content.addOnLayoutChangeListener { _, left, _, right, _, _, _, _, _ ->
            val target = minOf(right - left, ui.dp(720f))
            if (column.layoutParams.width != target) column.layoutParams = column.layoutParams.apply { width = target }
        }
        postRows = ui.column()
        ui.add(column, postRows)
        // The polite live region makes screen readers announce new error text.
        feedback = ui.text("", 14, 0xFFFF8090.toInt(), false).apply { accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }
        ui.add(column, feedback)
        ui.section(column, "Replies", "")
        replyRows = ui.column()
        ui.add(column, replyRows)
        more = ui.command("Load more replies", false) { scope.launch { loadPost() } }
        ui.add(column, more)
        scroll.addView(content)
        layout.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        val composer = ui.row().apply {
            setPaddingRelative(ui.dp(8f), ui.dp(4f), ui.dp(8f), ui.dp(4f))
            setBackgroundColor(0xFF0D1220.toInt())
        }
        // Drafts are keyed by account and post, so each account keeps a separate draft for each
        // post.
        val draftKey = "$owner:post:$id"
        input = ui.input("Write a reply...", true)
        input.maxLines = 4
        input.filters = arrayOf(InputFilter.LengthFilter(500))
        val remembered = app.drafts[draftKey]
        input.setText(remembered.orEmpty())
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                // Each change is stored only while the session still matches the one this screen
                // opened with.
                if (owned()) app.draft(draftKey, text?.toString().orEmpty())
            }
            override fun afterTextChanged(value: Editable?) = Unit
        })
        composer.addView(input, ui.weight())
        send = ui.iconButton("send", "Send reply", 0xFF7FA8FF.toInt(), false) {
            val text = input.text.toString()
            // Without a token captured at creation the tap does nothing.
            val credential = token ?: return@iconButton
            if (owned() && text.isNotBlank()) scope.launch {
                val result = repository.reply(text, credential)
                if (result && owned()) {
                    // The field and draft are cleared only if the text is unchanged since sending,
                    // so anything typed while the request was in flight is kept.
                    if (input.text.toString() == text) {
                        input.setText("")
                        app.drafts.remove(draftKey)
                    }
                    reload()
                    showNewestReply()
                }
            }
        }
        composer.addView(send)
        ui.add(layout, composer)
        dock = SettingsCallDock(ui, CallActionController(this), returnToRoom = { finish() })
        ui.add(layout, dock.view)
    }

    /**
     * True only when owner and token are non-null and equal the current session's userId and
     * token.
     */
    internal fun owned() = owner != null && owner == app.account.state.value.session?.userId && token != null && token == app.account.state.value.session?.token

    override fun onStart() {
        super.onStart()
        if (isFinishing) return
        // coroutineScope ties every collector launched by startCollectors to this job, so
        // cancelling observers stops all of them.
        observers = scope.launch {
            coroutineScope { startCollectors(this) }
        }
    }

    /**
     * Stops collectors and any refresh, closes the controller and dismisses an open delete dialog;
     * onStart starts collecting again.
     */
    override fun onStop() {
        observers?.cancel()
        observers = null
        refresh?.cancel()
        refresh = null
        controller.close()
        confirmation?.dismiss()
        super.onStop()
    }

    override fun onDestroy() {
        // Also cancels in-flight reply, delete and load requests.
        scope.cancel()
        super.onDestroy()
    }

    internal fun reload() {
        // Skips the call while a load or reply is already running, so requests never overlap.
        if (!owned() || repository.state.value.loading || repository.state.value.replying) return
        scope.launch { repository.load(id) }
    }

    /**
     * Waits for the next layout pass, which requestLayout triggers, then scrolls the bottom 140dp
     * of the reply list into view; with a height of 2000px and ui.dp(140f) at 420, the rect spans
     * 1580 to 2000. The listener removes itself on its first call.
     */
    private fun showNewestReply() {
        replyRows.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                if (replyRows.viewTreeObserver.isAlive) replyRows.viewTreeObserver.removeOnPreDrawListener(this)
                if (owned() && replyRows.isAttachedToWindow) replyRows.requestRectangleOnScreen(
                    Rect(0, (replyRows.height - ui.dp(140f)).coerceAtLeast(0), replyRows.width, replyRows.height),
                    true,
                )
                return true
            }
        })
        replyRows.requestLayout()
    }

    internal fun render(state: PostSnapshot) {
        // A changed or signed-out session closes the screen instead of drawing.
        if (!owned()) return finish()
        val current = app.posts.state.value
        // The post counts as busy if either the shared posts state or this repository marks its
        // id.
        val busy = id in current.busy || id in state.busy
        val post = state.post
        val postSignature = listOf(post?.toString(), state.loading, state.unavailable, busy).toString()
        if (postSignature != renderedPost) {
            renderedPost = postSignature
            postRows.removeAllViews()
            val parsed = state.post
            if (parsed != null) PostContent.render(this, ui, postRows, parsed, controller, busy)
            else ui.add(postRows, ui.text(if (state.loading) "Loading post" else "Post unavailable", 15, 0xFFA3ADC4.toInt(), false))
        }
        val message = state.error ?: current.error
        feedback.text = message.orEmpty(); feedback.isVisible = message != null
        // True only if the post exists, parses, and is either not a spoiler or already revealed in
        // the controller; a missing post or a parse failure hides the replies.
        val revealed = state.post?.let { runCatching { PostCard.parse(it) }.getOrNull() }
            ?.let { !it.spoiler || controller.isRevealed(it.id) } == true
        val replySignature = state.replies.joinToString { it.toString() } + state.loading + state.unavailable + revealed + busy
        if (replySignature != renderedReplies) {
            renderedReplies = replySignature
            replyRows.removeAllViews()
            // The placeholder picks the first match in order: loading, unavailable, hidden, then
            // empty.
            if (!revealed || state.replies.isEmpty()) ui.add(replyRows, ui.text(
                when { state.loading -> "Loading replies"; state.unavailable -> "Replies unavailable"; !revealed -> "Replies hidden"; else -> "No replies yet" }, 14, 0xFFA3ADC4.toInt(), false,
            ))
            for (reply in if (revealed) state.replies else emptyList()) {
                val row = ui.column().apply { setPaddingRelative(0, ui.dp(14f), 0, ui.dp(14f)) }
                // The name falls back from nickname to username to "Member", each cut to 64
                // characters.
                val author = PostFields.text(reply, "authorNickname", 64).ifBlank { PostFields.text(reply, "authorUsername", 64).ifBlank { "Member" } }
                ui.row().also { header ->
                    header.addView(NativeImageView(this, ui, reply.opt("authorAvatarUrl") as? String, 32, author, avatar = true), ui.params(32, 32))
                    // createdAt is read as epoch milliseconds; zero or a missing value shows no
                    // date.
                    val created = reply.optLong("createdAt").takeIf { it > 0 }?.let {
                        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(it))
                    }.orEmpty()
                    ui.labels(author, created).also { text -> text.setPaddingRelative(ui.dp(12f), 0, 0, 0) }.also { text ->
                        header.addView(text, ui.weight())
                    }
                    // The delete button appears for the reply's author or the post's author, and
                    // is disabled while the post is busy.
                    if (reply.optString("userId") == owner || state.post?.optString("userId") == owner) header.addView(ui.iconButton("trash_2", "Delete reply by $author", 0xFFA3ADC4.toInt(), false) {
                        val credential = token ?: return@iconButton
                        val replyId = reply.optString("id")
                        // The dialog is kept so onStop can dismiss it.
                        confirmation = AlertDialog.Builder(this)
                            .setTitle("Delete reply")
                            .setMessage("Delete this reply? This cannot be undone.")
                            .setNegativeButton("Cancel", null)
                            .setPositiveButton("Delete") { _, _ ->
                                if (owned()) scope.launch { if (repository.deleteReply(replyId, credential) && owned()) reload() }
                            }
                            .show()
                    }.apply { isEnabled = !busy })
                    ui.add(row, header)
                }
                ui.gap(row, 8)
                ui.add(row, ui.text(PostFields.text(reply, "text", 2000), 15, 0xFFF2F5FB.toInt(), false).apply { setTextIsSelectable(true) })
                ui.add(replyRows, row)
                ui.divider(replyRows)
            }
        }
        // Load more shows only when more replies exist and they are revealed, and is disabled
        // during a load or reply.
        more.isVisible = state.hasMoreReplies && revealed
        more.isEnabled = !state.loading && !state.replying
        // Sending needs a loaded, available, revealed post that is not busy and no load or reply
        // in progress.
        send.isEnabled = post != null && !state.loading && !state.replying && !state.unavailable && revealed && id !in state.busy
        input.isEnabled = !state.unavailable && revealed
    }

}
