/*
 * Handles the actions a post card offers inside one activity: revealing, opening, reacting,
 * saving, editing, deleting, hiding, muting, reporting and enlarging images. Most of these open a
 * single bottom sheet dialog, and only one sheet is held at a time. The session token and user id
 * are read once at construction, and valid() gates most actions on that token still matching the
 * current session while the activity is at least started. A lifecycle observer starts flow
 * collectors on start, cancels them and closes the sheet on stop, and cancels the whole scope on
 * destroy. Post mutations run in app.scope with the captured token, so cancelling this
 * controller's scope does not cancel them.
 */
package ir.alrelix.mobile

import android.app.Dialog
import android.content.Intent
import android.text.InputFilter
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import ir.alrelix.mobile.model.PostCard
import ir.alrelix.mobile.model.PostFields
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * redraw is called after a reveal or an image change. In detail mode open() calls replies instead
 * of starting an activity, and a non-null openProfile replaces the profile activity.
 */
class PostController(
    private val activity: ComponentActivity,
    private val ui: DesignSystem,
    private val redraw: () -> Unit,
    private val detail: Boolean = false,
    private val openProfile: ((String) -> Unit)? = null,
    private val replies: (() -> Unit)? = null
) {
    private var dialog: Dialog? = null
    private var observers: Job? = null
    /**
     * Captured once and never refreshed, so after a sign-out or account switch valid() stays false
     * for this instance; callers can detect that with matches().
     */
    private val token = app.account.state.value.session?.token
    private val owner = app.account.state.value.session?.userId
    /**
     * Insertion-ordered, so first() is the oldest reveal when trimming to 100.
     */
    private val revealed = linkedSetOf<String>()
    /**
     * Snapshot of app.postAccessRevision; when the two differ, isRevealed clears the revealed set
     * lazily.
     */
    private var revision = app.postAccessRevision
    /**
     * SupervisorJob keeps one failing collector from cancelling the other, and Main.immediate runs
     * close() and redraw() on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var imageRevision = app.images.changes.value
    private val lifecycle = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_START -> observe()
            // Stop cancels only the collectors and keeps the scope alive, so the next ON_START can
            // relaunch them.
            Lifecycle.Event.ON_STOP -> { observers?.cancel(); observers = null; close() }
            Lifecycle.Event.ON_DESTROY -> { observers?.cancel(); scope.cancel(); close() }
            else -> Unit
        }
    }

    private val app: NativeApplication get() = activity.application as NativeApplication

    init { activity.lifecycle.addObserver(lifecycle) }

    private fun observe() {
        observers?.cancel()
        // The collector below skips the value current at subscription, so image changes made while
        // stopped are caught here instead.
        if (imageRevision != app.images.changes.value) {
            close(); revealed.clear(); imageRevision = app.images.changes.value
        }
        observers = scope.launch {
            // Groups both collectors under one job, so cancelling observers stops both.
            coroutineScope {
                // Any session change invalidates the open sheet.
                launch {
                    app.account.state.collect { state ->
                        if (state.session?.token != token) close()
                    }
                }
                launch {
                    // drop(1) skips the value delivered on subscription, which the check above
                    // already handled.
                    app.images.changes.drop(1).collect { value ->
                        imageRevision = value
                        close()
                        revealed.clear()
                        revision = app.postAccessRevision
                        if (valid()) redraw()
                    }
                }
            }
        }
    }

    /**
     * Fails when no token was captured, the session changed, the activity is finishing, or the
     * activity is below STARTED.
     */
    private fun valid() = token != null && token == app.account.state.value.session?.token &&
        !activity.isFinishing && activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    fun matches(currentToken: String?) = token == currentToken
    fun close() { dialog?.dismiss(); dialog = null }
    /**
     * Removing the observer means no later ON_START can restart collection, so the controller is
     * unusable after this.
     */
    fun dispose() { close(); observers?.cancel(); scope.cancel(); activity.lifecycle.removeObserver(lifecycle) }

    fun isRevealed(id: String): Boolean {
        // For example, if the access revision moves from 4 to 5, the first call after that empties
        // the set and every id reads as hidden again.
        if (revision != app.postAccessRevision) { revealed.clear(); revision = app.postAccessRevision }
        return id in revealed
    }

    fun reveal(id: String) {
        if (!valid()) return
        // Keep at most 100 revealed posts, dropping the oldest first.
        revealed.add(id); while (revealed.size > 100) revealed.remove(revealed.first()); redraw()
    }

    fun profile(id: String) {
        if (!valid()) return
        val handler = openProfile
        if (handler != null) {
            handler(id)
            return
        }
        // The current user id travels as actorId so the profile screen knows who is viewing.
        activity.startActivity(Intent(activity, ProfileActivity::class.java).putExtra("actorId", owner).putExtra("userId", id))
    }

    fun open(id: String) {
        if (!valid()) return
        // In detail mode the id is ignored, and nothing happens if replies is null.
        if (detail) replies?.invoke()
        else activity.startActivity(Intent(activity, PostActivity::class.java).putExtra("actorId", owner).putExtra("postId", id))
    }

    fun play(id: String, index: Int) {
        if (valid()) activity.startActivity(Intent(activity, RecordedMediaActivity::class.java).putExtra("actorId", owner).putExtra("postId", id).putExtra("mediaIndex", index))
    }

    /**
     * Outside detail mode saving always shows; in detail mode it shows only when the saved state
     * is known.
     */
    fun savingAvailable(post: PostCard) = !detail || post.saved != null

    fun react(post: PostCard, emoji: String) {
        if (!valid()) return
        // Cannot throw here, because valid() has just checked that token is non-null.
        val expected = token!!
        // Toggles the reaction: adds it when the emoji is not yet among myReactions, otherwise
        // removes it.
        app.scope.launch { app.posts.react(post.id, emoji, emoji !in post.myReactions, expected) }
    }

    fun save(post: PostCard) {
        if (!valid()) return
        // With an unknown saved state, the post is opened instead of toggled.
        val state = post.saved ?: return open(post.id)
        val expected = token!!
        app.scope.launch { app.posts.save(post.id, !state, expected) }
    }
    fun reactions(post: PostCard) {
        if (!valid()) return
        val generation = app.postAccessRevision
        val layout = ui.column()
        // Builds two rows of three: start 0 gives indices 0 to 2 and start 3 gives 3 to 5, so the
        // reactions list needs at least six entries.
        listOf(0, 3).forEach { start ->
            val row = ui.row()
            for (index in start until start + 3) {
                val emoji = PostFields.reactions[index]
                // Ignore the tap if post access changed while the sheet was open.
                row.addView(ui.command(emoji, false) { close(); if (valid() && generation == app.postAccessRevision) react(post, emoji) }.apply { contentDescription = "React with ${PostFields.reactionNames[index]}"; textSize = 25f }, ui.weight())
            }
            ui.add(layout, row)
            ui.gap(layout, 8)
        }
        sheet("React", layout)
    }

    fun options(value: JSONObject) {
        if (!valid()) return
        // JSON that fails to parse silently shows no sheet.
        val post = runCatching { PostCard.parse(value) }.getOrNull() ?: return
        val actions = ui.column()
        // Only a non-negative JSON number counts; a string such as "3" or a value of -1 yields
        // null and hides Edit.
        val version = (value.opt("version") as? Number)?.toLong()?.takeIf { it >= 0 }
        if (post.authorId == owner && version != null) optionCommand(actions, "Edit post", "pencil") { edit(post, version) }
        // Delete is offered to the author or to a profile whose role is owner or admin.
        if (post.authorId == owner || app.account.state.value.profile?.optString("role") in setOf("owner", "admin")) optionCommand(actions, "Delete post", "trash_2") {
            val dangerous = ui.column()
            ui.add(dangerous, ui.text("Delete this post and its replies for everyone? This cannot be undone.", 15, -0xd0a05, false))
            ui.gap(dangerous, 16)
            // This confirmation sheet replaces the options sheet, because sheet() closes the
            // current dialog first.
            ui.add(dangerous, ui.destructiveCommand("Delete for everyone") { close(); if (valid()) app.scope.launch { app.posts.delete(post.id, token!!) } })
            sheet("Delete post", dangerous)
        }
        // Hide, mute and report appear only for posts written by someone else.
        if (post.authorId != owner) {
            optionCommand(actions, "Hide post", "eye_off") { close(); if (valid()) app.scope.launch { app.posts.preference(post.id, "hide", true, token!!) } }
            optionCommand(actions, "Mute author in Feed", "bell") {
                val panel = ui.column()
                ui.add(panel, ui.text("Hide new posts from ${post.author} in your Feed? You can still open their profile.", 14, -0xd0a05, false))
                ui.gap(panel, 12)
                ui.add(
                    panel,
                    ui.command("Mute author", true) {
                        close()
                        if (valid()) app.scope.launch { app.posts.preference(post.id, "mute", true, token!!) }
                    }
                )
                sheet("Mute author", panel)
            }
            optionCommand(actions, "Report post", "shield") { report(post) }
        }
        sheet("Post options", actions)
    }

    private fun optionCommand(layout: LinearLayout, label: String, icon: String, action: () -> Unit) {
        ui.add(layout, ui.commandWithIcon(label, icon, false) { action() })
        ui.gap(layout, 8)
    }

    private fun edit(post: PostCard, version: Long) {
        if (!valid()) return
        val panel = ui.column()
        val text = ui.input("Post text", true).apply { setText(post.text); maxLines = 8 }
        ui.add(panel, text)
        ui.gap(panel, 12)
        val status = ui.text("", 13, 0xffff8090.toInt(), false).apply { setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE) }
        ui.add(panel, status)
        ui.add(
            panel,
            ui.command("Save post", true) {
                val next = text.text.toString().trim()
                // Counts code points, so an emoji is one character. Empty text passes only when
                // the post keeps media.
                if (next.codePointCount(0, next.length) > 1000 || (next.isEmpty() && post.media.isEmpty())) {
                    status.text = "Enter text or keep the existing media, up to 1000 characters."
                    return@command
                }
                if (!valid()) return@command
                app.scope.launch {
                    // Sends the version read from the post JSON along with the new text.
                    val saved = app.posts.edit(post.id, next, version, token!!)
                    // The sheet and its status text are touched only if the controller is still
                    // valid when the result arrives.
                    if (saved) {
                        if (valid()) close()
                    } else if (valid()) status.text = "The edit was not confirmed. Reload this post before editing again."
                }
            }
        )
        sheet("Edit post", panel)
    }

    private fun report(post: PostCard) {
        val panel = ui.column()
        // Shared by the radio listeners and the send handler; it defaults to spam, which starts
        // checked.
        var reason = "spam"
        val choices = RadioGroup(activity)
        listOf("spam" to "Spam", "harassment" to "Harassment", "hate" to "Hate", "sexual" to "Sexual content", "violence" to "Violence", "other" to "Other").forEach { (value, label) ->
            choices.addView(
                RadioButton(activity).apply {
                    id = View.generateViewId()
                    text = label
                    setTextColor(-0xd0a05)
                    textSize = 14f
                    minHeight = ui.dp(48f)
                    isChecked = value == reason
                    setOnCheckedChangeListener { _, selected -> if (selected) reason = value }
                }
            )
        }
        ui.add(panel, choices)
        val details = ui.input("Report details", true).apply {
            maxLines = 5
            // The field accepts up to 1000 UTF-16 units, but sending allows only 500 code points,
            // so longer text is rejected on send.
            filters = arrayOf(InputFilter.LengthFilter(1000))
        }
        ui.add(panel, details)
        ui.gap(panel, 12)
        val status = ui.text("", 13, 0xffff8090.toInt(), false).apply { setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE) }
        ui.add(panel, status)
        // The sheet closes and a toast appears only on a confirmed send; otherwise the status text
        // explains the failure.
        ui.add(panel, ui.commandWithIcon("Send report", "shield", true) { val body = details.text.toString(); if (body.codePointCount(0, body.length) > 500) status.text = "Use up to 500 characters." else if (valid()) app.scope.launch { val sent = app.posts.report(post.id, reason, body, token!!); if (sent) { if (valid()) { close(); Toast.makeText(activity, "Report sent", Toast.LENGTH_SHORT).show() } } else if (valid()) status.text = "Report not confirmed. It may already have been submitted." } })
        sheet("Report post", panel)
    }

    fun image(reference: String, label: String) {
        if (!valid()) return
        val panel = ui.column()
        // For example, at density 3 on a 2000 px tall screen: min(1680, 2000 − 660 = 1340) gives
        // 1340 px, with a floor of 360 px.
        val maxHeight = minOf(ui.dp(560f), activity.resources.displayMetrics.heightPixels - ui.dp(220f)).coerceAtLeast(ui.dp(120f))
        // -1 is MATCH_PARENT, so the image fills the sheet width.
        panel.addView(NativeImageView(activity, ui, reference, 1280, label), LinearLayout.LayoutParams(-1, maxHeight))
        sheet("Image", panel)
    }

    private fun sheet(title: String, content: LinearLayout) {
        // Dismisses any existing sheet, so at most one dialog is open.
        close()
        // Stored before it is shown, so close() from the header button or a lifecycle event can
        // dismiss it.
        val sheetDialog = Dialog(activity).also { dialog = it }
        val layout = ui.column().apply {
            setPadding(ui.dp(16f), ui.dp(12f), ui.dp(16f), ui.dp(20f))
            ui.surface(this, 0xff0d1220.toInt(), 8, 0)
        }
        val header = ui.row()
        header.addView(ui.text(title, 19, -0xd0a05, true), ui.weight())
        header.addView(ui.iconButton("x", "Close $title", -0x5c523c, false) { close() })
        ui.add(layout, header)
        ui.add(layout, content)
        // 80 is Gravity.BOTTOM: the sheet is anchored to the bottom edge.
        NativeDialog.show(ui, sheetDialog, layout, 80)
    }
}
