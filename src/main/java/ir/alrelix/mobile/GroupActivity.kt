/*
 * Shows one group conversation for the user whose session opened it and keeps the views in step
 * with the group and reaction repositories. onCreate checks the session and group id, builds the
 * header, search line, message list, composer and call dock, and draws the repository's current
 * state. onStart starts observers that run until onStop, then opens the group on the first start
 * and reloads it on later ones. Each GroupSnapshot passes through update, which rebinds reactions,
 * rebuilds message rows only when the message list changed, and redraws each row's chips through
 * reactionRows. Actions open bottom sheets through sheet, which keeps at most one Dialog in
 * dialog, and their work runs on scope until onDestroy.
 */
package ir.alrelix.mobile

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import ir.alrelix.mobile.call.CallActionController
import ir.alrelix.mobile.data.GroupReactionsRepository
import ir.alrelix.mobile.data.GroupRepository
import ir.alrelix.mobile.data.GroupSnapshot
import ir.alrelix.mobile.model.GroupMessage
import ir.alrelix.mobile.model.MessageGroup
import ir.alrelix.mobile.model.MessageReaction
import ir.alrelix.mobile.model.PostFields
import ir.alrelix.mobile.model.PublicUser
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * One group conversation: its messages with reactions, search, older pages, a composer, the member
 * list and leaving. Opened by ConnectedActivity with the extras actorId (the signed-in user who
 * opened it) and groupId. The screen belongs to that user's session and closes when it changes.
 */
class GroupActivity : LiveVideoHostActivity() {
    /**
     * The Application cast to NativeApplication; it supplies the account state, api, drafts,
     * message notices and call state used throughout the screen.
     */
    val app: NativeApplication get() = application as NativeApplication
    private lateinit var ui: DesignSystem
    /**
     * Created in onCreate only after the session and group id pass. A screen finished early never
     * sets it, so onStart, onResume, onPause, onDestroy and update test ::repo.isInitialized
     * first.
     */
    lateinit var repo: GroupRepository
    lateinit var reactions: GroupReactionsRepository
    lateinit var dock: SettingsCallDock
    lateinit var input: EditText
    /**
     * Key into app.drafts in the form owner:group:groupId, such as "u1:group:g7", so each
     * signed-in user keeps a separate draft for each group.
     */
    var draftKey = ""
    /**
     * The sheet now on screen. sheet dismisses it before opening another, and onStop and onDestroy
     * dismiss it.
     */
    var dialog: Dialog? = null
    /**
     * Runs loads and user actions on the main thread until onDestroy cancels it, which also stops
     * any unfinished send or load. SupervisorJob keeps one failed job from cancelling the others.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * The open or reload started by the latest onStart; the next start cancels it before launching
     * its own.
     */
    var refresh: Job? = null
    var selected = ""
    /**
     * The last snapshot passed to update. The search sheet reads its query, the members sheet its
     * current group, and the read marker its messages.
     */
    var shown = GroupSnapshot()
    /**
     * owner and token are captured once in onCreate; valid() compares the live session against
     * both.
     */
    private var owner: String? = null
    private var token: String? = null
    /**
     * Exists only between onStart and onStop; onStop cancels it, and that stops all five
     * collectors.
     */
    private var visible: CoroutineScope? = null
    /**
     * Stays false until the first onStart, which uses repo.open; later starts call repo.load.
     * While it is false, the empty text reads "Loading messages".
     */
    private var opened = false
    private lateinit var title: TextView
    private lateinit var subtitle: TextView
    private lateinit var membersButton: View
    private lateinit var list: ConversationScrollView
    private lateinit var rows: LinearLayout
    private lateinit var older: TextView
    private lateinit var filter: LinearLayout
    private lateinit var filterLabel: TextView
    private lateinit var feedback: TextView
    private lateinit var empty: TextView
    private lateinit var send: View
    /**
     * The message list last drawn, compared by equality in update so rows are rebuilt only on
     * change. It starts as null, so the first snapshot is always drawn, even an empty one.
     */
    private var rendered: List<GroupMessage>? = null
    /**
     * Maps message id to its reaction row. messageRow fills it and renderMessages clears it, so it
     * holds only the rows currently on screen.
     */
    private val reactionRows = HashMap<String, ReactionRow>()

    /** The chips under one message, with the detail line a long press on a chip fills. */
    class ReactionRow(val view: LinearLayout, val chips: LinearLayout, val detail: TextView) {
        // The reaction list and enabled flag last drawn. updateReactions compares both and returns
        // early when neither changed; a new row starts at null, so its first update always draws.
        var shown: List<MessageReaction>? = null
        var enabled = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = DesignSystem(this)
        owner = intent.getStringExtra("actorId")
        selected = intent.getStringExtra("groupId").orEmpty()
        // The token is captured now so that a refreshed token later makes valid() false, even for
        // the same user.
        token = app.account.state.value.session?.token
        // The screen belongs to the user who opened it; another session or a malformed group id
        // closes it before any view exists.
        if (!valid() || !PostFields.validId(selected)) {
            finish()
            return
        }
        // The repository receives the api and a callback that calls app.scheduleGroups.
        repo = GroupRepository(app.api) { app.scheduleGroups() }
        reactions = GroupReactionsRepository(app.api)
        // The repository gets the current session before any open or load runs.
        repo.setAccount(app.account.state.value.session)
        draftKey = "$owner:group:$selected"

        // The root column hosts the header, search line, list, feedback line, composer and call
        // dock, in that order.
        val layout = ui.column().apply { setBackgroundColor(0xFF070A12.toInt()) }
        setContentView(layout)
        // From API 30 the app draws under the system bars; the bottom padding takes the larger of
        // the navigation bar and the keyboard so the composer stays above the IME.
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(false)
            layout.setOnApplyWindowInsetsListener(GroupActivityExternalSyntheticLambda17())
        }
        // Also applies below API 30, where no insets listener is set. The constant is deprecated
        // from API 30, hence the suppression.
        @Suppress("DEPRECATION")
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        ui.row().also { bar ->
            bar.setPaddingRelative(ui.dp(8f), ui.dp(8f), ui.dp(8f), ui.dp(8f))
            bar.addView(ui.iconButton("arrow_left", "Back to Zand", 0xFFF2F5FB.toInt(), false, GroupActivityExternalSyntheticLambda18(this)))
            val labels = ui.column()
            title = ui.text("Group", 19, 0xFFF2F5FB.toInt(), true).apply {
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            }
            subtitle = ui.text("", 12, 0xFFA3ADC4.toInt(), false)
            labels.addView(title)
            labels.addView(subtitle)
            // The title and subtitle take the width left between the back button and the two
            // icons.
            bar.addView(labels, ui.weight())
            bar.addView(ui.iconButton("search", "Search messages", 0xFFA3ADC4.toInt(), false, GroupActivityExternalSyntheticLambda20(this)))
            // Kept as a field so update can disable it while the snapshot has no current group,
            // and the members sheet has nothing to show.
            membersButton = ui.iconButton("users", "Group members", 0xFFA3ADC4.toInt(), false, GroupActivityExternalSyntheticLambda19(this))
            bar.addView(membersButton)
            ui.add(layout, bar)
        }

        // The active search shows above the list, with a way back to all messages.
        filter = ui.row().apply {
            setPaddingRelative(ui.dp(16f), ui.dp(4f), ui.dp(8f), ui.dp(4f))
            visibility = View.GONE
        }
        filterLabel = ui.text("", 13, 0xFFA3ADC4.toInt(), false)
        filter.addView(filterLabel, ui.weight())
        filter.addView(ui.command("Clear search", false, GroupActivityExternalSyntheticLambda10(this)))
        ui.add(layout, filter)

        list = ConversationScrollView(this)
        val content = FrameLayout(this)
        val column = ui.column().apply { setPaddingRelative(ui.dp(12f), ui.dp(4f), ui.dp(12f), ui.dp(12f)) }
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The width is then replaced by the listener
        // below.
        content.addView(column, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER_HORIZONTAL))
        // The column is capped at 720dp and centred.
        content.addOnLayoutChangeListener { _, left, _, right, _, _, _, _, _ ->
            val width = minOf(right - left, ui.dp(720f))
            // The width is assigned only when it differs, because setting layoutParams asks for
            // another layout pass. For example, if ui.dp(720f) is 1440 px, a 2400 px frame gives
            // 1440, and a 1080 px phone keeps 1080.
            if (column.layoutParams.width != width) column.layoutParams = column.layoutParams.apply { this.width = width }
        }
        // Hidden until a snapshot reports hasMore; update also disables it and changes its text
        // while a page loads.
        older = ui.command("Load older messages", false, GroupActivityExternalSyntheticLambda22(this)).apply { visibility = View.GONE }
        ui.add(column, older)
        ui.gap(column, 8)
        empty = ui.text("", 14, 0xFFA3ADC4.toInt(), false).apply {
            gravity = Gravity.CENTER
            setPaddingRelative(0, ui.dp(24f), 0, ui.dp(24f))
        }
        ui.add(column, empty)
        rows = ui.column()
        ui.add(column, rows)
        list.addView(content)
        // Reaching the newest message marks the group read.
        val tail = GroupActivityExternalSyntheticLambda21(this)
        list.tailChanged = { tail() }
        // Height 0 with weight 1 makes the list fill the space between the header and the
        // composer.
        layout.addView(list, LinearLayout.LayoutParams(-1, 0, 1f))

        // The polite live region makes screen readers announce new errors without interrupting
        // speech.
        feedback = ui.text("", 14, 0xFFFF8090.toInt(), false).apply {
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            setPaddingRelative(ui.dp(16f), ui.dp(4f), ui.dp(16f), ui.dp(4f))
            visibility = View.GONE
        }
        ui.add(layout, feedback)

        val composer = ui.row().apply {
            setPaddingRelative(ui.dp(8f), ui.dp(4f), ui.dp(8f), ui.dp(4f))
            setBackgroundColor(0xFF0D1220.toInt())
        }
        input = ui.input("Message the group", true)
        input.maxLines = 4
        // Messages are capped at 4000 characters.
        input.filters = arrayOf(InputFilter.LengthFilter(4000))
        // The draft is restored before the watcher is attached, so restoring does not rewrite it.
        input.setText(app.drafts[draftKey].orEmpty())
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                // Edits made after the session changed are not saved under the old owner's key.
                if (valid()) app.draft(draftKey, text?.toString().orEmpty())
            }
            override fun afterTextChanged(value: Editable?) = Unit
        })
        composer.addView(input, ui.weight())
        // update disables it while the group cannot be written to or the snapshot is busy, which
        // stops double sends.
        send = ui.iconButton("send", "Send message", 0xFF7FA8FF.toInt(), false, GroupActivityExternalSyntheticLambda1(this))
        composer.addView(send)
        ui.add(layout, composer)
        val back = GroupActivityExternalSyntheticLambda2(this)
        dock = SettingsCallDock(ui, CallActionController(this)) { back() }
        ui.add(layout, dock.view)
        // The dock shows the current call and media state before the observers in onStart begin
        // delivering changes.
        dock.update(app.callState.value, app.mediaGrant.value)
        // This first render runs before onStart, so opened is still false and an empty list reads
        // "Loading messages".
        update(repo.state.value)
    }

    /**
     * True only while the signed-in session still has the user id and token captured when the
     * screen opened; signing out, switching account or a new token makes it false.
     */
    fun valid(): Boolean {
        val session = app.account.state.value.session
        return session != null && owner != null && session.userId == owner && session.token == token
    }

    override fun onStart() {
        super.onStart()
        // A screen that onCreate already finished has no repository, so nothing is started.
        if (isFinishing || !::repo.isInitialized) return
        // The session may have changed while the screen was stopped.
        if (!valid()) return finish()
        // The observers live from onStart to onStop; SupervisorJob keeps one failed collector from
        // stopping the others.
        visible = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate).also { observers ->
            observers.launch { OnStartObservers(this@GroupActivity).observe(observers) }
        }
        // The first start opens the group; later starts reload it, since live events were not
        // collected while the screen was stopped.
        refresh?.cancel()
        // Launched on scope rather than on visible, so an open or reload is not cut off when the
        // screen stops.
        refresh = scope.launch {
            if (opened) repo.load() else {
                opened = true
                repo.open(selected)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // While this group is on screen its message notices are not posted.
        if (::repo.isInitialized && valid()) app.messageNotices.visibleGroup(owner, selected)
    }

    override fun onPause() {
        // Cleared before super.onPause, so notices for this group are posted again once the screen
        // is left.
        if (::repo.isInitialized) app.messageNotices.visibleGroup(null, null)
        super.onPause()
    }

    override fun onStop() {
        // Stops every collector; they are started again by the next onStart.
        visible?.cancel()
        visible = null
        // Sheets are not restored when the screen starts again.
        dialog?.dismiss()
        super.onStop()
    }

    override fun onDestroy() {
        dialog?.dismiss()
        // Cancels pending sends, loads and reactions before the repositories are released.
        scope.cancel()
        if (::repo.isInitialized) {
            repo.close()
            // Rebinds the reaction repository with no session, group or messages and with
            // availability false.
            reactions.bind(null, null, emptyList(), false)
        }
        super.onDestroy()
    }

    /**
     * Renders a group snapshot: header, search line, older-page command, messages with their
     * reactions and the composer state. Reactions follow the shown messages.
     */
    fun update(snapshot: GroupSnapshot) {
        // Snapshots that arrive after the session changed are ignored, so nothing from the old
        // account is drawn.
        if (!::repo.isInitialized || !valid()) return
        shown = snapshot
        // New message ids need their reaction summaries.
        if (reactions.bind(app.account.state.value.session, selected, snapshot.messages, !snapshot.unavailable)) {
            // The refresh is launched only when bind reports a change, such as new message ids or
            // a new availability.
            scope.launch { reactions.refresh() }
        }
        val group = snapshot.current
        // A missing group is titled "Group unavailable" when the snapshot says so, and plain
        // "Group" while it is still unknown.
        title.text = group?.name ?: if (snapshot.unavailable) "Group unavailable" else "Group"
        subtitle.text = group?.let { "${it.members.size} members" }.orEmpty()
        subtitle.visibility = if (group == null) View.GONE else View.VISIBLE
        membersButton.isEnabled = group != null
        filter.visibility = if (snapshot.query.isEmpty()) View.GONE else View.VISIBLE
        // The label is set even for an empty query; the line is simply hidden then.
        filterLabel.text = "Messages matching “${snapshot.query}”"
        older.visibility = if (snapshot.hasMore) View.VISIBLE else View.GONE
        // While a page loads, the command stays visible but disabled, with its text changed.
        older.text = if (snapshot.loading) "Loading messages" else "Load older messages"
        older.isEnabled = !snapshot.loading
        val messages = snapshot.messages
        if (messages != rendered) {
            val before = rendered.orEmpty()
            // An older page grows the list at its top; the visible messages stay in place.
            if (before.isNotEmpty() && messages.size > before.size && messages.last() == before.last() && messages.first() != before.first()) {
                // Example: before [m5..m9], after [m1..m9]. The list grew, its last item is still
                // m9 and its first changed from m5 to m1, so the scroll position is kept. A new
                // message at the end changes the last item instead and takes the plain render.
                list.retainOlderPosition { renderMessages(messages) }
            } else renderMessages(messages)
            rendered = messages
        }
        // Every visible row is checked; rows whose reactions and enabled state are unchanged
        // return early without redrawing.
        reactionRows.forEach { (id, row) -> updateReactions(row, id) }
        // Loading takes precedence over a search with no results, which takes precedence over the
        // empty-group text.
        empty.text = when {
            snapshot.loading || !opened -> "Loading messages"
            snapshot.query.isNotEmpty() -> "No messages match this search."
            else -> "No messages yet. Say hello to the group."
        }
        // An unavailable group says so in the notice below instead.
        empty.visibility = if (messages.isEmpty() && (!snapshot.unavailable || snapshot.loading)) View.VISIBLE else View.GONE
        // A group error is shown before any reaction error; only one notice appears at a time.
        val notice = snapshot.error ?: reactions.state.value.error
        feedback.text = notice.orEmpty()
        feedback.visibility = if (notice == null) View.GONE else View.VISIBLE
        // Writing needs a known group that is not marked unavailable. Send also waits while the
        // snapshot is busy.
        val writable = group != null && !snapshot.unavailable
        input.isEnabled = writable
        send.isEnabled = writable && !snapshot.busy
        // A render that leaves the list at its newest message counts as reading it, just as
        // scrolling there does.
        if (messages.isNotEmpty() && list.atLatest()) scope.launch { repo.markRead() }
    }

    private fun renderMessages(messages: List<GroupMessage>) {
        // Every row is rebuilt, and old ids are dropped from reactionRows, so chips never attach
        // to a message that is gone.
        rows.removeAllViews()
        reactionRows.clear()
        messages.forEach { ui.add(rows, messageRow(it)) }
        // Lets the scroll view react to the new content after the rows change.
        list.contentChanged()
    }

    private fun messageRow(message: GroupMessage): View {
        // A message counts as its own when the author id matches the user who opened the screen,
        // not the live session.
        val own = message.author.id == owner
        // message.at is read as epoch milliseconds and formatted as a short local time.
        val time = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(message.at))
        val bubble = ui.column().apply {
            setPaddingRelative(ui.dp(10f), ui.dp(8f), ui.dp(10f), ui.dp(6f))
            ui.surface(this, if (own) 0xFF1B2A52.toInt() else 0xFF0D1220.toInt(), 8, if (own) 0xFF34536C.toInt() else 0xFF263049.toInt())
            if (!own) addView(ui.text(message.author.name, 12, 0xFF7FA8FF.toInt(), true))
            // Suppressed messages carry no text.
            val body = if (message.suppressed) ui.text("Message unavailable", 15, 0xFFA3ADC4.toInt(), false)
            else ui.text(message.text, 15, 0xFFF2F5FB.toInt(), false).apply { setTextIsSelectable(true) }
            body.maxWidth = ui.dp(520f)
            addView(body)
            addView(ui.text(time, 10, 0xFFA3ADC4.toInt(), false).apply { setPaddingRelative(0, ui.dp(5f), 0, 0) })
        }
        val line = ui.row().apply {
            gravity = if (own) Gravity.END else Gravity.START
            setPaddingRelative(0, ui.dp(4f), 0, 0)
            // The accessibility label uses up to 48 characters of text. Blank text falls back to
            // the time, such as "Your 14:05 message" for an own message.
            val label = message.text.take(48).ifBlank { "${if (own) "Your " else ""}$time message" }
            val actions = ui.iconButton("ellipsis", "Message actions: $label", 0xFFA3ADC4.toInt(), false, GroupActivityExternalSyntheticLambda6(this@GroupActivity, message))
            // The button sits on the inner side: before own bubbles and after others'.
            if (own) addView(actions)
            addView(bubble, LinearLayout.LayoutParams(-2, -2))
            if (!own) addView(actions)
        }
        val chips = ui.row().apply { gravity = if (own) Gravity.END else Gravity.START }
        val detail = ui.text("", 12, 0xFFA3ADC4.toInt(), false).apply {
            gravity = if (own) Gravity.END else Gravity.START
            visibility = View.GONE
        }
        val reactionView = ui.column().apply {
            addView(chips, LinearLayout.LayoutParams(-1, -2))
            addView(detail, LinearLayout.LayoutParams(-1, -2))
            visibility = View.GONE
        }
        // The row is registered with no reactions shown; the reaction loop in update fills it
        // after rendering.
        reactionRows[message.id] = ReactionRow(reactionView, chips, detail)
        return ui.column().apply {
            ui.add(this, line)
            ui.add(this, reactionView)
        }
    }

    /** Redraws one message's reaction chips when its summary or the reacting state changed. */
    private fun updateReactions(row: ReactionRow, messageId: String) {
        val state = reactions.state.value
        val current = state.reactions[messageId].orEmpty()
        // Chips are disabled while reactions are unavailable or while any reaction is still being
        // sent, so only one is in flight at a time.
        val enabled = state.available && state.reacting == null
        if (row.shown == current && row.enabled == enabled) return
        row.shown = current
        row.enabled = enabled
        row.chips.removeAllViews()
        // The detail line is hidden on every redraw, since the index it described may now point at
        // another reaction.
        row.detail.visibility = View.GONE
        current.forEachIndexed { index, reaction ->
            val chip = ui.text("${reaction.emoji} ${reaction.count}", 13, if (reaction.mine) 0xFF7FA8FF.toInt() else 0xFFF2F5FB.toInt(), true).apply {
                setPaddingRelative(ui.dp(8f), ui.dp(4f), ui.dp(8f), ui.dp(4f))
                gravity = Gravity.CENTER
                ui.surface(this, if (reaction.mine) 0xFF1B2A52.toInt() else 0xFF0D1220.toInt(), 16, 0xFF263049.toInt())
            }
            val name = MessageReaction.names[MessageReaction.choices.indexOf(reaction.emoji)]
            ui.action(chip, "$name ${reaction.count}${if (reaction.mine) ", yours" else ""}", GroupActivityExternalSyntheticLambda4(this, messageId, reaction))
            // The handler captures this redraw's list and index; the long-press handler ignores an
            // index that list does not have.
            val explain = GroupActivityExternalSyntheticLambda5(row, current, index)
            // Returning true consumes the long press, so the chip's tap action does not also run.
            chip.setOnLongClickListener { explain.run(); true }
            chip.isEnabled = enabled
            row.chips.addView(chip, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = ui.dp(4f) })
        }
        // A message with no reactions takes no space under its bubble.
        row.view.visibility = if (current.isEmpty()) View.GONE else View.VISIBLE
    }

    /** A bottom sheet with a title and a close button; only one sheet or dialog shows at a time. */
    private fun sheet(heading: String, build: LinearLayout.(Dialog) -> Unit) {
        // Dismisses any open sheet first, so dialog always refers to the one on screen.
        dialog?.dismiss()
        val floating = Dialog(this)
        dialog = floating
        val content = ui.column().apply {
            setPaddingRelative(ui.dp(16f), ui.dp(8f), ui.dp(8f), ui.dp(16f))
            val head = ui.row()
            head.addView(ui.heading(heading, 18), ui.weight())
            head.addView(ui.iconButton("x", "Close", 0xFFA3ADC4.toInt(), false, GroupActivityExternalSyntheticLambda3(floating)))
            ui.add(this, head)
            ui.gap(this, 8)
            // The builder receives the dialog so its commands can dismiss it.
            build(floating)
        }
        NativeDialog.show(ui, floating, content, Gravity.BOTTOM)
    }

    /**
     * Cancel only closes the sheet. The destructive button closes it and then either runs task or,
     * if the session changed, finishes the screen.
     */
    private fun confirm(heading: String, message: String, action: String, task: Runnable) {
        sheet(heading) { floating ->
            ui.add(this, ui.text(message, 15, 0xFFA3ADC4.toInt(), false))
            ui.gap(this, 16)
            ui.add(this, ui.command("Cancel", false) { floating.dismiss() })
            ui.gap(this, 8)
            ui.add(this, ui.destructiveCommand(action) {
                floating.dismiss()
                // The session can change while the dialog is open.
                if (valid()) task.run() else finish()
            })
        }
    }

    private fun search() {
        sheet("Search messages") {
            val field = ui.input("Search text", false).apply {
                filters = arrayOf(InputFilter.LengthFilter(100))
                // Opens with the active query, so a search can be edited rather than retyped.
                setText(shown.query)
            }
            ui.add(this, field)
            ui.gap(this, 12)
            ui.add(this, ui.command("Search", true, GroupActivityExternalSyntheticLambda9(field, this@GroupActivity)))
            ui.gap(this, 8)
            ui.add(this, ui.command("Show all messages", false, GroupActivityExternalSyntheticLambda10(this@GroupActivity)))
            ui.gap(this, 8)
            ui.add(this, ui.command("Refresh results", false, GroupActivityExternalSyntheticLambda12(this@GroupActivity)))
        }
    }

    private fun members() {
        // Nothing opens while the snapshot has no current group; the members button is disabled
        // then as well.
        val group = shown.current ?: return
        sheet("Members (${group.members.size})") {
            group.members.forEach { member ->
                val role = listOfNotNull(
                    "@${member.username}",
                    "Owner".takeIf { member.id == group.owner },
                    "You".takeIf { member.id == owner },
                ).joinToString(" · ")
                val row = ui.row().apply {
                    setPaddingRelative(ui.dp(4f), ui.dp(6f), ui.dp(4f), ui.dp(6f))
                    addView(ui.labels(member.name, role), ui.weight())
                }
                // Tapping a member opens their profile.
                ui.action(row, member.name, GroupActivityExternalSyntheticLambda13(this@GroupActivity, member))
                ui.add(this, row)
            }
            ui.gap(this, 16)
            ui.add(this, ui.destructiveCommand("Leave group", GroupActivityExternalSyntheticLambda14(this@GroupActivity, group)))
        }
    }

    private fun messageActions(message: GroupMessage) {
        sheet("Message") {
            if (!message.suppressed) {
                ui.add(this, ui.text(message.text.take(240), 14, 0xFFA3ADC4.toInt(), false).apply {
                    maxLines = 4
                    ellipsize = TextUtils.TruncateAt.END
                })
                ui.gap(this, 12)
            }
            val state = reactions.state.value
            // The emoji this user already reacted with on this message; each choice is offered as
            // React or Remove to match.
            val mine = state.reactions[message.id].orEmpty().filter { it.mine }.map { it.emoji }.toSet()
            // Choices are hidden for messages without text and while reactions are unavailable.
            if (!message.suppressed && state.available) {
                val choices = ui.row()
                MessageReaction.choices.forEachIndexed { index, emoji ->
                    val own = emoji in mine
                    val chip = ui.text(emoji, 20, 0xFFF2F5FB.toInt(), false).apply {
                        gravity = Gravity.CENTER
                        if (own) ui.surface(this, 0xFF1B2A52.toInt(), 8, 0xFF34508F.toInt())
                    }
                    val name = MessageReaction.names[index]
                    ui.action(chip, if (own) "Remove $name" else "React with $name", GroupActivityExternalSyntheticLambda0(this@GroupActivity, message, emoji, own))
                    // Choices are disabled while another reaction is still being sent.
                    chip.isEnabled = state.reacting == null
                    choices.addView(chip, LinearLayout.LayoutParams(0, -2, 1f))
                }
                ui.add(this, choices)
                ui.gap(this, 8)
            }
            // The refresh command is offered only when reactions failed or are unavailable.
            if (state.error != null || !state.available) {
                ui.add(this, ui.command("Refresh reactions", false, GroupActivityExternalSyntheticLambda11(this@GroupActivity)))
                ui.gap(this, 8)
            }
            if (!message.suppressed && message.text.isNotEmpty()) {
                ui.add(this, ui.commandWithIcon("Copy text", "copy", false, GroupActivityExternalSyntheticLambda15(this@GroupActivity, message)))
                ui.gap(this, 8)
            }
            // Only the sender can delete, and only a message that was delivered.
            if (message.author.id == owner && !message.suppressed) {
                ui.add(this, ui.destructiveCommand("Delete message", GroupActivityExternalSyntheticLambda16(this@GroupActivity, message)))
            }
        }
    }

    /**
     * Handlers that the listeners and callbacks call with the activity and the values they
     * captured.
     */
    companion object {
        @JvmStatic
        fun onCreateLambda1(view: View, windowInsets: WindowInsets): WindowInsets {
            val bars = windowInsets.getInsets(WindowInsets.Type.systemBars())
            val keyboard = windowInsets.getInsets(WindowInsets.Type.ime())
            view.setPadding(bars.left, bars.top, bars.right, maxOf(bars.bottom, keyboard.bottom))
            return windowInsets
        }

        /** Back. */
        @JvmStatic
        fun onCreateLambda3(activity: GroupActivity) {
            activity.finish()
        }

        @JvmStatic
        fun onCreateLambda5(activity: GroupActivity) {
            activity.members()
        }

        @JvmStatic
        fun onCreateLambda6(activity: GroupActivity) {
            activity.search()
        }

        /** The list reached or left its newest message. */
        @JvmStatic
        fun onCreateLambda9Lambda8(activity: GroupActivity) {
            // The same checks as at the end of update: a current session, messages present and the
            // list at its newest message.
            if (activity.valid() && activity.shown.messages.isNotEmpty() && activity.list.atLatest()) {
                activity.scope.launch { activity.repo.markRead() }
            }
        }

        @JvmStatic
        fun onCreateLambda11(activity: GroupActivity) {
            // Launched on scope, so it ends if the screen is destroyed.
            activity.scope.launch { activity.loadGroups() }
        }

        /** Send: the draft is cleared by sendGroupText only when the send was stored. */
        @JvmStatic
        fun onCreateLambda15(activity: GroupActivity) {
            val text = activity.input.text.toString()
            // Nothing is sent for blank or whitespace-only text, or once the session has changed.
            if (!activity.valid() || text.isBlank()) return
            // The raw text, not trimmed, is passed as both arguments.
            activity.scope.launch { activity.sendGroupText(text, text) }
        }

        /** The call dock's way back to the room, which lives in ConnectedActivity. */
        @JvmStatic
        fun onCreateLambda16(activity: GroupActivity) {
            activity.finish()
        }

        @JvmStatic
        fun messageRowLambda22(activity: GroupActivity, message: GroupMessage) {
            activity.messageActions(message)
        }

        @JvmStatic
        fun updateReactionsLambda28(activity: GroupActivity, messageId: String, reaction: MessageReaction) {
            // Runs on scope; updateReactions disables the chips once the reaction state reports a
            // reaction in flight.
            activity.scope.launch { sendReaction(activity, messageId, reaction) }
        }

        /** Long press on a chip: names the reaction and its count under the row. */
        @JvmStatic
        fun updateReactionsLambda30(row: ReactionRow, reactions: List<*>, index: Int) {
            // Does nothing if the captured list no longer has that index.
            val reaction = reactions.getOrNull(index) as? MessageReaction ?: return
            val name = MessageReaction.names[MessageReaction.choices.indexOf(reaction.emoji)]
            // Example: a count of 3 on the user's own reaction reads "<name>: 3 people, including
            // you"; a count of 1 reads "1 person".
            val people = if (reaction.count == 1) "1 person" else "${reaction.count} people"
            row.detail.text = "$name: $people${if (reaction.mine) ", including you" else ""}"
            row.detail.visibility = View.VISIBLE
        }

        @JvmStatic
        fun sheetLambda33(dialog: Dialog) {
            dialog.dismiss()
        }

        @JvmStatic
        fun searchLambda35(input: EditText, activity: GroupActivity) {
            // The text is read before the sheet holding the field is dismissed.
            val text = input.text.toString()
            activity.dialog?.dismiss()
            activity.scope.launch { SearchWithText(activity, text).run() }
        }

        @JvmStatic
        fun searchLambda36(activity: GroupActivity) {
            // Each of these search handlers closes the sheet before its search job starts.
            activity.dialog?.dismiss()
            activity.scope.launch { SearchEmptyText(activity).run() }
        }

        @JvmStatic
        fun searchLambda37(activity: GroupActivity) {
            activity.dialog?.dismiss()
            activity.scope.launch { SearchAll(activity).run() }
        }

        /** A member's profile, opened for the same signed-in user. */
        @JvmStatic
        fun membersLambda40(activity: GroupActivity, user: PublicUser) {
            activity.dialog?.dismiss()
            // The profile is opened for the same owner, so it belongs to the session that opened
            // this group.
            activity.startActivity(Intent(activity, ProfileActivity::class.java).putExtra("actorId", activity.owner).putExtra("userId", user.id))
        }

        @JvmStatic
        fun membersLambda42Lambda41(activity: GroupActivity) {
            // Runs only after confirm found the session unchanged.
            activity.scope.launch { activity.leaveGroup() }
        }

        @JvmStatic
        fun membersLambda42(activity: GroupActivity, group: MessageGroup) {
            activity.confirm(
                "Leave ${group.name}?",
                "You will stop receiving its messages. A member has to add you again to return.",
                "Leave group",
                GroupActivityExternalSyntheticLambda7(activity),
            )
        }

        @JvmStatic
        fun messageActionsLambda45(activity: GroupActivity, message: GroupMessage, emoji: String, mine: Boolean) {
            // The mine flag tells reactToMessage whether to remove the reaction rather than add
            // it.
            activity.dialog?.dismiss()
            activity.scope.launch { activity.reactToMessage(message, emoji, mine) }
        }

        @JvmStatic
        fun messageActionsLambda46(activity: GroupActivity) {
            activity.dialog?.dismiss()
            activity.scope.launch { activity.refreshReactions() }
        }

        /** Copies the message text. */
        @JvmStatic
        fun messageActionsLambda48(activity: GroupActivity, message: GroupMessage) {
            activity.dialog?.dismiss()
            // getSystemService can return null, in which case no clip is set.
            val clipboard = activity.getSystemService(ClipboardManager::class.java)
            clipboard?.setPrimaryClip(ClipData.newPlainText("Group message", message.text))
            Toast.makeText(activity, "Message copied", Toast.LENGTH_SHORT).show()
        }

        @JvmStatic
        fun messageActionsLambda50Lambda49(activity: GroupActivity, message: GroupMessage) {
            // Runs only after confirm found the session unchanged.
            activity.scope.launch { activity.removeMessage(message) }
        }

        @JvmStatic
        fun messageActionsLambda50(activity: GroupActivity, message: GroupMessage) {
            activity.confirm(
                "Delete message?",
                "It is removed for everyone in the group.",
                "Delete",
                GroupActivityExternalSyntheticLambda8(activity, message),
            )
        }
    }
}

// The five collectors OnStartObservers launches, each until the screen stops.
internal suspend fun startTask1(activity: GroupActivity) {
    // Each of these wrappers runs one watcher for as long as the observer scope started in onStart
    // stays active.
    activity.watchAccount()
}

internal suspend fun startTask2(activity: GroupActivity) {
    activity.watchGroup()
}

internal suspend fun startTask3(activity: GroupActivity) {
    activity.watchReactions()
}

internal suspend fun startTask4(activity: GroupActivity) {
    activity.watchCallState()
}

internal suspend fun startTask5(activity: GroupActivity) {
    activity.watchMediaGrant()
}
