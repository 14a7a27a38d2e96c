package ir.alrelix.mobile

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import io.livekit.android.room.track.Track
import ir.alrelix.mobile.call.CallActionController
import ir.alrelix.mobile.call.NativeCallService
import ir.alrelix.mobile.call.ScopedCaptureAction
import ir.alrelix.mobile.data.AccountSnapshot
import ir.alrelix.mobile.data.GroupSnapshot
import ir.alrelix.mobile.data.PostSnapshot
import ir.alrelix.mobile.data.RoomMediaGrant
import ir.alrelix.mobile.data.RoomSnapshot
import ir.alrelix.mobile.data.SessionRecord
import ir.alrelix.mobile.data.SocialSnapshot
import ir.alrelix.mobile.data.SessionState
import ir.alrelix.mobile.model.AttachmentScope
import ir.alrelix.mobile.model.ChatMessage
import ir.alrelix.mobile.model.ConversationReadPolicy
import ir.alrelix.mobile.model.ConversationRow
import ir.alrelix.mobile.model.DirectMessage
import ir.alrelix.mobile.model.DirectMessagePreview
import ir.alrelix.mobile.model.MessageAttachment
import ir.alrelix.mobile.model.MessageGroup
import ir.alrelix.mobile.model.Person
import ir.alrelix.mobile.model.PublicUser
import ir.alrelix.mobile.model.ResetLink
import ir.alrelix.mobile.model.RoomActionScope
import ir.alrelix.mobile.model.RoomCode
import ir.alrelix.mobile.model.RoomDirectory
import ir.alrelix.mobile.model.RoomFormRules
import ir.alrelix.mobile.model.RoomInvitation
import ir.alrelix.mobile.model.RoomReaction
import ir.alrelix.mobile.model.RoomSummary
import ir.alrelix.mobile.notifications.MessageNoticeTarget
import ir.alrelix.mobile.notifications.notificationOwner
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The launcher: signs the user in, then hosts the signed-in screens. It renders from the account
 * state, so the same activity switches between sign-in and the main screen.
 */
class ConnectedActivity : LiveVideoHostActivity() {
    val app get() = application as NativeApplication
    internal lateinit var ui: DesignSystem
    /** Room and message attachments; it registers for activity results, so it is made in onCreate. */
    internal lateinit var attachments: AttachmentComposer
    var accountSnapshot = AccountSnapshot()
    var roomSnapshot = RoomSnapshot()
    var socialSnapshot = SocialSnapshot()
    var groupSnapshot = GroupSnapshot()
    var postActions = PostSnapshot()
    var callSnapshot = NativeCallSnapshot()
    var activeDialog: Dialog? = null
    /** Whether the dialog on show still belongs to the current state; it is closed once false. */
    var activeDialogValid: (() -> Boolean)? = null
    var started = false
    var resumed = false
    /** The main tab: "rooms", "feed", "messages" or "you". */
    var destination = "rooms"
    /** The open direct-message thread, if any. */
    var threadId: String? = null
    /** On the rooms tab, whether the current room is shown instead of the directory. */
    var showRoom = false
    /** The signed-in screen on show ("rooms", "room:<id>", "feed", "messages", "thread:<peer>" or "you"). */
    var screenKey = ""
    var navigationRevision = 0L
    /** The message field of the room or thread on show. */
    var editor: EditText? = null
    private var visible: CoroutineScope? = null
    private var key = ""
    private var challengeId: String? = null
    private lateinit var root: LinearLayout
    private lateinit var body: LinearLayout
    private lateinit var feedback: TextView
    private var submit: TextView? = null
    private var resend: TextView? = null
    private var code: EditText? = null
    // The signed-in shell: the page above the tab bar.
    private var page: LinearLayout? = null
    private var navigation: LinearLayout? = null
    // The rooms directory.
    private var roomQuery = ""
    private var roomFilter = "all"
    private var directoryList: LinearLayout? = null
    private var directoryNotice: TextView? = null
    private val filterViews = mutableListOf<Pair<String, TextView>>()
    private var shownDirectory: Any? = null
    // The room on show.
    private var roomScroll: ScrollView? = null
    private var roomTitle: TextView? = null
    private var roomDetails: TextView? = null
    private var roomNotice: TextView? = null
    private var roomSave: FrameLayout? = null
    private var people: LinearLayout? = null
    private var chat: LinearLayout? = null
    private var typingLine: TextView? = null
    private var replyBar: LinearLayout? = null
    private var shownPeople: Any? = null
    private var shownMessages: Any? = null
    private var shownReply: Any? = null
    private var typingJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = DesignSystem(this)
        attachments = AttachmentComposer(this, ui, app)
        voiceNotes = VoiceNoteComposer(this, ui, app, ConnectedActivityLambda20(this))
        root = ui.column().apply { setBackgroundColor(0xff070a12.toInt()) }
        setContentView(root)
        root.setOnApplyWindowInsetsListener(ConnectedActivityLambda23(this))
        savedInstanceState?.let {
            destination = it.getString("destination", destination)
            showRoom = it.getBoolean("showRoom")
        }
        openResetLink(intent)
        openMessageNotice(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("destination", destination)
        outState.putBoolean("showRoom", showRoom)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        openResetLink(intent)
        openMessageNotice(intent)
    }

    /** A password-reset link opened with this app goes to the reset screen. */
    private fun openResetLink(intent: Intent?) {
        val token = intent?.dataString?.let { ResetLink.token(it, app.authority.origin) } ?: return
        intent.data = null
        startActivity(Intent(this, AuthActivity::class.java).putExtra("mode", "reset").putExtra("resetToken", token))
    }

    override fun onStart() {
        super.onStart()
        started = true
        visible = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate).also { scope ->
            scope.launchOnStartCollectors(this@ConnectedActivity)
            // Ticks each second so the code's expiry and the resend countdown refresh.
            scope.launch { while (isActive) { delay(1_000); update() } }
        }
    }

    override fun onDestroy() {
        attachments.close()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        updateNoticeVisibility()
    }

    override fun onPause() {
        resumed = false
        updateNoticeVisibility()
        super.onPause()
    }

    override fun onStop() {
        started = false
        visible?.cancel()
        visible = null
        voiceNotes.pause()
        activeDialog?.dismiss()
        super.onStop()
    }

    fun render() {
        val state = accountSnapshot
        val next = when (state.status) {
            SessionState.Status.CHECKING -> "checking"
            SessionState.Status.CHALLENGE -> "challenge"
            SessionState.Status.UNREACHABLE -> "reconnect"
            SessionState.Status.SIGNED_IN ->
                if (state.profile?.optBoolean("emailVerified", true) == false) "email" else "main"
            SessionState.Status.SIGNED_OUT -> "login"
        }
        // The same screen only refreshes in place, so typed text survives unrelated emissions.
        if (next == key) return update()
        key = next
        activeDialog?.dismiss()
        root.removeAllViews()
        submit = null
        resend = null
        code = null
        screenKey = ""
        page = null
        navigation = null
        editor = null
        if (next == "main") {
            // After a sign-in, the page on show loads as choosing its tab would load it.
            app.scope.launch { SelectDestinationTask(this@ConnectedActivity, destination).execute() }
            return shell()
        }
        val scroll = ScrollView(this).apply { isFillViewport = true }
        body = ui.column().apply { setPaddingRelative(ui.dp(16f), ui.dp(24f), ui.dp(16f), ui.dp(20f)) }
        scroll.addView(body)
        root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        ui.add(body, ui.title("Zand"))
        ui.gap(body, 20)
        feedback = ui.text("", 14, 0xffff8090.toInt(), false).apply {
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        ui.add(body, feedback)
        ui.gap(body, 12)
        when (next) {
            "checking" -> ui.add(body, ui.text("Connecting", 15, 0xffa3adc4.toInt(), false))
            "login" -> login()
            "challenge" -> challenge()
            "reconnect" -> reconnect()
            "email" -> emailRequired()
        }
        update()
    }

    private fun input(label: String, type: Int): EditText {
        ui.add(body, ui.text(label, 13, 0xffa3adc4.toInt(), true))
        ui.gap(body, 8)
        return ui.input(label, false).apply {
            inputType = type
            contentDescription = label
            ui.add(body, this)
            ui.gap(body, 18)
        }
    }

    private fun login() {
        ui.add(body, ui.text("Sign in to Zand", 23, 0xfff2f5fb.toInt(), true))
        ui.gap(body, 20)
        val username = input("Username", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS).apply {
            ui.leadingIcon(this, "at_sign")
            filters = arrayOf(InputFilter.LengthFilter(32))
            imeOptions = EditorInfo.IME_ACTION_NEXT
        }
        val password = AccountUi.password(ui, body, "Password")
        password.imeOptions = EditorInfo.IME_ACTION_DONE
        submit = ui.command("Sign in", true, ConnectedActivityLambda28(username, password, this))
        username.setOnEditorActionListener(ConnectedActivityLambda31(password))
        password.setOnEditorActionListener(ConnectedActivityLambda32(submit!!))
        ui.add(body, submit!!)
        ui.gap(body, 12)
        ui.add(body, ui.command("Create account", false, ConnectedActivityLambda29(this)))
        ui.gap(body, 12)
        ui.add(body, ui.command("Forgot password", false, ConnectedActivityLambda30(this)))
    }

    private fun challenge() {
        ui.add(body, ui.text("Check your email", 23, 0xfff2f5fb.toInt(), true))
        ui.gap(body, 12)
        ui.add(body, ui.text(accountSnapshot.verification?.address.orEmpty(), 15, 0xffa3adc4.toInt(), false))
        ui.gap(body, 20)
        code = input("Sign-in code", InputType.TYPE_CLASS_NUMBER).apply {
            // The code is never restored after recreation.
            isSaveEnabled = false
            filters = arrayOf(InputFilter.LengthFilter(6))
        }
        submit = ui.command("Verify", true, ConnectedActivityLambda13(code!!, this))
        ui.add(body, submit!!)
        ui.gap(body, 12)
        resend = ui.command("Resend code", false, ConnectedActivityLambda14(this))
        ui.add(body, resend!!)
        ui.gap(body, 12)
        ui.add(body, ui.command("Use another account", false, ConnectedActivityLambda15(this)))
    }

    private fun reconnect() {
        ui.add(body, ui.text("You are offline", 23, 0xfff2f5fb.toInt(), true))
        ui.gap(body, 20)
        submit = ui.command("Reconnect", true, ReconnectLambda32(this))
        ui.add(body, submit!!)
        ui.gap(body, 12)
        ui.add(body, ui.command("Sign out", false, ReconnectLambda33(this)))
    }

    private fun emailRequired() {
        ui.add(body, ui.text("Verify your email", 23, 0xfff2f5fb.toInt(), true))
        ui.gap(body, 12)
        ui.add(body, ui.text("This account needs a verified email address before you continue.", 15, 0xffa3adc4.toInt(), false))
        ui.gap(body, 20)
        submit = ui.command("Check again", true, `ConnectedActivity$$ExternalSyntheticLambda106`(this))
        ui.add(body, submit!!)
        ui.gap(body, 12)
        ui.add(body, ui.command("Sign out", false, `ConnectedActivity$$ExternalSyntheticLambda108`(this)))
        ui.gap(body, 12)
        ui.add(body, ui.command("Verify email", false, `ConnectedActivity$$ExternalSyntheticLambda109`(this)))
    }

    /** The "you" tab: the account on this device and signing out. */
    private fun you(parent: LinearLayout) {
        val session = accountSnapshot.session ?: return
        ui.add(parent, ui.heading("You", 23))
        ui.gap(parent, 12)
        ui.add(parent, ui.text("Signed in as @${session.username}", 15, 0xffa3adc4.toInt(), false))
        ui.gap(parent, 20)
        ui.add(parent, ui.command("Sign out", false) { signOutDialog(session.token) })
    }

    private fun signOutDialog(token: String) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val card = ui.column().apply {
            setPaddingRelative(ui.dp(20f), ui.dp(20f), ui.dp(20f), ui.dp(16f))
            ui.surface(this, 0xFF0D1220.toInt(), 16, 0xFF263049.toInt())
        }
        ui.add(card, ui.text("Sign out of this device?", 19, 0xfff2f5fb.toInt(), true))
        ui.gap(card, 20)
        ui.add(card, ui.destructiveCommand("Sign out", ConnectedActivityExternalSyntheticLambda52(this, token)))
        ui.gap(card, 8)
        ui.add(card, ui.command("Cancel", false, ConnectedActivityExternalSyntheticLambda63(this)))
        dialog.setContentView(card)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        // The width is the screen width minus 32dp, capped at 420dp, as the app's other dialogs.
        dialog.window?.setLayout(minOf(resources.displayMetrics.widthPixels - ui.dp(32f), ui.dp(420f)), -2)
        dialog.setOnDismissListener { if (activeDialog === dialog) activeDialog = null }
        activeDialog?.dismiss()
        activeDialog = dialog
        activeDialogValid = { ConnectedActivityExternalSyntheticLambda74(this, token)() != false }
        dialog.show()
    }

    private fun update() {
        // The ticker can run before render has built the views.
        if (!::feedback.isInitialized) return
        val state = accountSnapshot
        val challenge = state.verification
        val now = System.nanoTime() / 1_000_000L
        val expired = key == "challenge" && challenge != null && challenge.expired(now)
        val message = state.error ?: if (expired) "This code expired. Request a new one." else ""
        if (feedback.text.toString() != message) feedback.text = message
        feedback.visibility = if (message.isEmpty()) View.GONE else View.VISIBLE
        submit?.isEnabled = !state.busy && !expired
        resend?.let {
            val waiting = challenge?.resendSeconds(now) ?: 0L
            it.text = if (waiting > 0) "Resend in ${waiting}s" else "Resend code"
            it.isEnabled = !state.busy && waiting == 0L
        }
        // A new challenge means a new code, so digits typed for the old one are cleared.
        if (challengeId != challenge?.id) {
            code?.text?.clear()
            challengeId = challenge?.id
        }
        if (key == "main") updateMain()
    }

    /** The signed-in shell: account notices on top, the page, and the tab bar. */
    private fun shell() {
        feedback = ui.text("", 14, 0xffff8090.toInt(), false).apply {
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            setPaddingRelative(ui.dp(16f), ui.dp(12f), ui.dp(16f), 0)
        }
        root.addView(feedback, ui.params(-1, -2))
        page = ui.column()
        root.addView(page, LinearLayout.LayoutParams(-1, 0, 1f))
        navigation = ui.row().apply { setPaddingRelative(ui.dp(8f), ui.dp(4f), ui.dp(8f), ui.dp(4f)) }
        ui.divider(root)
        root.addView(navigation, ui.params(-1, -2))
        update()
    }

    /** Rebuilds the page when the screen changed, else refreshes the page on show in place. */
    private fun updateMain() {
        // A dialog whose room, message or session is gone closes.
        if (activeDialogValid?.invoke() == false) activeDialog?.dismiss()
        // Without a room, even between leaving one and entering the next, the directory shows.
        val inRoom = showRoom && (roomSnapshot.current != null || roomSnapshot.joining)
        // A thread shows while the social repository has it open; a new session closes it.
        val next = if (destination == "rooms" && inRoom) "room:${roomSnapshot.current?.id.orEmpty()}" else if (destination == "messages" && threadId != null && app.social.state.value.peer?.id == threadId) "thread:$threadId" else destination
        if (next != screenKey) {
            screenKey = next
            buildPage()
        }
        when {
            next == "rooms" -> updateDirectory()
            next.startsWith("room:") -> updateRoom()
            next == "feed" -> updateFeed()
            next == "you" -> updateProfilePage()
            next == "messages" -> updateConversations()
            next.startsWith("thread:") -> updateThread()
        }
        updateCallButtons()
        streamViewersUpdate?.invoke()
    }

    private fun buildPage() {
        val content = page ?: return
        content.removeAllViews()
        directoryList = null; directoryNotice = null; filterViews.clear(); shownDirectory = null
        roomScroll = null; roomTitle = null; roomDetails = null; roomNotice = null; roomSave = null
        people = null; chat = null; typingLine = null; replyBar = null; editor = null
        shownPeople = null; shownMessages = null; shownReply = null
        navigation()
        leaveThread()
        if (screenKey.startsWith("room:")) return room(content)
        if (screenKey.startsWith("thread:")) return threadPage(content)
        val scroll = ScrollView(this).apply { isFillViewport = true }
        val column = ui.column().apply { setPaddingRelative(ui.dp(16f), ui.dp(16f), ui.dp(16f), ui.dp(20f)) }
        scroll.addView(column)
        content.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        when (screenKey) {
            "rooms" -> directory(column)
            "you" -> profilePage(column)
            "feed" -> feedPage(column)
            "messages" -> messagesPage(column)
        }
    }

    private fun navigation() {
        val bar = navigation ?: return
        bar.removeAllViews()
        DESTINATIONS.forEachIndexed { index, value ->
            val label = NAVIGATION_LABELS[index]
            bar.addView(
                ui.navigationItem(label, NAVIGATION_ICONS[index], label, value == destination, `ConnectedActivity$$ExternalSyntheticLambda12`(this, DESTINATIONS, index)),
                ui.weight(),
            )
        }
    }

    /** The scope of a room action started now: this session, the current room and its voice session. */
    private fun roomScope(): RoomActionScope? {
        val session = app.account.state.value.session ?: return null
        return RoomActionScope(session.token, app.rooms.state.value.current?.id, app.rooms.mediaGrant.value?.voiceSessionId)
    }

    /** Whether an action started under [boundary] still belongs to this session, room and voice session. */
    fun ownsRoomAction(boundary: RoomActionScope): Boolean =
        boundary.matches(app.account.state.value.session?.token, app.rooms.state.value.current?.id, app.rooms.mediaGrant.value?.voiceSessionId)

    // --- the rooms directory ---

    private fun directory(parent: LinearLayout) {
        val header = ui.row()
        header.addView(ui.heading("Rooms", 23), ui.weight())
        header.addView(ui.iconButton("refresh_cw", "Refresh rooms", MUTED, false, ConnectedActivityExternalSyntheticLambda61(this)))
        ui.add(parent, header)
        ui.gap(parent, 12)
        val commands = ui.row()
        commands.addView(ui.commandWithIcon("Create room", "plus", true, ConnectedActivityExternalSyntheticLambda62(this)), ui.weight())
        commands.addView(View(this), ui.params(8, 1))
        commands.addView(ui.commandWithIcon("Join with code", "hash", false, ConnectedActivityExternalSyntheticLambda64(this)), ui.weight())
        ui.add(parent, commands)
        ui.gap(parent, 16)
        val search = ui.input("Search rooms", false).apply {
            ui.leadingIcon(this, "search")
            setText(roomQuery)
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(text: Editable?) {
                    roomQuery = text?.toString().orEmpty()
                    updateDirectory()
                }
            })
        }
        ui.add(parent, search)
        ui.gap(parent, 8)
        val filters = ui.row()
        ROOM_FILTERS.forEach { (value, label) ->
            val segment = ui.segment(label, ConnectedActivityExternalSyntheticLambda65(this, value))
            ui.segmentState(segment, value == roomFilter)
            filterViews += value to segment
            filters.addView(segment, ui.weight())
        }
        ui.add(parent, filters)
        ui.gap(parent, 8)
        directoryNotice = ui.text("", 14, WARNING, false).apply { accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }
        ui.add(parent, directoryNotice!!)
        directoryList = ui.column()
        ui.add(parent, directoryList!!)
    }

    private fun updateDirectory() {
        val list = directoryList ?: return
        val session = accountSnapshot.session ?: return
        val state = roomSnapshot
        directoryNotice?.let {
            val notice = state.error ?: state.privateError ?: if (!state.connected) "Connecting to rooms" else ""
            if (it.text.toString() != notice) it.text = notice
            it.visibility = if (notice.isEmpty()) View.GONE else View.VISIBLE
        }
        filterViews.forEach { (value, view) -> if (view.isSelected != (value == roomFilter)) ui.segmentState(view, value == roomFilter) }
        val shown = listOf(state.rooms, state.library, state.current?.id, state.savedSyncReady, state.savedSyncBusy, roomQuery, roomFilter, session.userId)
        if (shown == shownDirectory) return
        shownDirectory = shown
        list.removeAllViews()
        val rooms = state.library.select(state.rooms, roomQuery, roomFilter)
        if (rooms.isEmpty()) {
            ui.gap(list, 12)
            ui.add(list, ui.text(if (state.rooms.isEmpty()) "No rooms yet. Create one." else "No rooms match.", 15, MUTED, false))
            return
        }
        // Unfiltered, the rooms you host come first under their own heading.
        val mine = if (roomFilter == "all" && roomQuery.isBlank()) rooms.filter { it.hostId == session.userId } else emptyList()
        if (mine.isNotEmpty()) {
            ui.section(list, "Your rooms", "")
            mine.forEach { roomRow(list, it, state) }
            ui.section(list, "Public rooms", "")
        }
        (rooms - mine.toSet()).forEach { roomRow(list, it, state) }
    }

    private fun roomRow(parent: LinearLayout, room: RoomSummary, state: RoomSnapshot) {
        val row = ui.row().apply { setPaddingRelative(0, ui.dp(10f), 0, ui.dp(10f)) }
        row.addView(ui.iconTile(RoomDirectory.icon(room.iconKey), 20, BLUE, 0xFF151B2B.toInt()), ui.params(40, 40))
        row.addView(View(this), ui.params(12, 1))
        val details = buildList {
            add(if (room.count == 1) "1 person" else "${room.count} people")
            if (room.id == state.current?.id) add("You are here")
            if (room.description.isNotBlank()) add(room.description)
        }.joinToString(" · ")
        row.addView(ui.labels(room.name, details), ui.weight())
        if (room.password) row.addView(ui.icon("lock", 16, MUTED), ui.params(24, 24))
        val saved = room.id in state.library.saved
        row.addView(ui.iconButton("bookmark", "${if (saved) "Unsave" else "Save"} ${room.name}", if (saved) BLUE else MUTED, false, UpdateLambda60(this, room)).apply {
            isSelected = saved
            // A toggle waits for saved rooms to be in step with the server.
            isEnabled = state.savedSyncReady && !state.savedSyncBusy
        })
        ui.action(row, "Open ${room.name}", UpdateLambda58(this, room))
        ui.add(parent, row)
        ui.divider(parent)
    }

    /** Opens a room of the directory: the room on show, a password prompt, a switch, or a join. */
    internal fun updateLambda58(room: RoomSummary) {
        val scope = roomScope() ?: return
        val current = app.rooms.state.value.current
        if (current?.id == room.id) {
            showRoom = true
            return render()
        }
        if (current == null) return `openRoom$lambda$248`(this, scope, room)
        val dialog = Dialog(this)
        val body = ui.column()
        ui.add(body, ui.text("You will leave ${current.name} to join ${room.name}.", 15, MUTED, false))
        ui.gap(body, 20)
        ui.add(body, ui.command("Join ${room.name}", true, `ConnectedActivity$$ExternalSyntheticLambda125`(this, scope, room)))
        ui.gap(body, 8)
        ui.add(body, ui.command("Stay here", false, `ConnectedActivity$$ExternalSyntheticLambda126`(this)))
        form(dialog, "Switch rooms?", body, `ConnectedActivity$$ExternalSyntheticLambda127`(this, scope))
    }

    /** Saves or unsaves a room; the saved list follows the server. */
    internal fun updateLambda60(room: RoomSummary) {
        val session = accountSnapshot.session ?: return
        app.rooms.toggleSaved(room.id, session.userId)
    }

    private fun passwordRoom(room: RoomSummary, scope: RoomActionScope) {
        val dialog = Dialog(this)
        val body = ui.column()
        ui.add(body, ui.text("${room.name} needs a password.", 15, MUTED, false))
        ui.gap(body, 16)
        val password = AccountUi.password(ui, body, "Room password")
        val status = status(body)
        ui.add(body, ui.command("Join room", true, ConnectedActivityExternalSyntheticLambda47(this, scope, password, status, room)))
        ui.gap(body, 8)
        ui.add(body, ui.command("Cancel", false, `ConnectedActivity$$ExternalSyntheticLambda1`(dialog)))
        form(dialog, "Join ${room.name}", body, ConnectedActivityExternalSyntheticLambda48(this, scope), ConnectedActivityExternalSyntheticLambda49(password))
    }

    private fun createRoom() {
        val scope = roomScope() ?: return
        val dialog = Dialog(this)
        val body = ui.column()
        ui.add(body, ui.text("Room name", 13, MUTED, true))
        ui.gap(body, 8)
        val name = ui.input("Room name", false).apply { filters = arrayOf(InputFilter.LengthFilter(64)) }
        ui.add(body, name)
        ui.gap(body, 18)
        val password = AccountUi.password(ui, body, "Room password")
        val status = status(body)
        ui.add(body, ui.command("Create room", true, CreateRoomLambda258(this, scope, name, password, status, screenKey)))
        ui.gap(body, 8)
        ui.add(body, ui.command("Cancel", false, `ConnectedActivity$$ExternalSyntheticLambda1`(dialog)))
        form(dialog, "Create a room", body, CreateRoomLambda259(this, scope), `ConnectedActivity$$ExternalSyntheticLambda10`(password))
    }

    /** Checks the form, then creates the room and enters it, unless the screen moved on. */
    fun createRoomLambda258(scope: RoomActionScope, firstField: EditText, secondField: EditText, label: TextView, name: String) {
        val title = firstField.text.toString()
        val secret = secondField.text.toString()
        val error = RoomFormRules.nameError(title) ?: RoomFormRules.passwordError(secret)
        if (error != null) {
            label.text = error
            return
        }
        activeDialog?.dismiss()
        activeDialog = null
        app.scope.launch { createRoomAction(scope, title.trim(), secret, name) }
    }

    fun createRoomLambda259(scope: RoomActionScope): Any? = ownsRoomAction(scope)

    private fun joinCodeDialog() {
        val session = accountSnapshot.session ?: return
        val scope = roomScope() ?: return
        val dialog = Dialog(this)
        val busy = Ref.BooleanRef()
        val body = ui.column()
        ui.add(body, ui.text("Room code", 13, MUTED, true))
        ui.gap(body, 8)
        val code = ui.input("Room code", false).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            filters = arrayOf(InputFilter.LengthFilter(5), InputFilter.AllCaps())
        }
        ui.add(body, code)
        ui.gap(body, 18)
        val password = AccountUi.password(ui, body, "Room password (if required)")
        val status = status(body)
        ui.add(body, ui.command("Join room", true, `ConnectedActivity$$ExternalSyntheticLambda116`(busy, this, scope, code, password, status, session.token)))
        ui.gap(body, 8)
        ui.add(body, ui.command("Cancel", false, `ConnectedActivity$$ExternalSyntheticLambda1`(dialog)))
        form(dialog, "Join with a code", body, `ConnectedActivity$$ExternalSyntheticLambda117`(session.token, this, busy, scope), `ConnectedActivity$$ExternalSyntheticLambda119`(password))
    }

    // --- the room ---

    private fun room(content: LinearLayout) {
        val session = accountSnapshot.session ?: return
        val room = roomSnapshot.current
        val header = ui.row().apply { setPaddingRelative(ui.dp(4f), ui.dp(8f), ui.dp(8f), ui.dp(4f)) }
        header.addView(ui.iconButton("arrow_left", "Back to rooms", MUTED, false, ConnectedActivityLambda4(this)))
        val titles = ui.column()
        roomTitle = ui.heading(room?.name ?: "Joining a room", 20).also { titles.addView(it, ui.params(-1, -2)) }
        roomDetails = ui.text("", 12, MUTED, false).also { titles.addView(it, ui.params(-1, -2)) }
        header.addView(titles, ui.weight())
        if (room != null) {
            roomSave = ui.iconButton("bookmark", "Save room", MUTED, false, UpdateLambda60(this, room)).also { header.addView(it) }
            header.addView(ui.iconButton("ellipsis", "Room options", MUTED, false, ConnectedActivityExternalSyntheticLambda6(this)))
        }
        ui.add(content, header)
        roomNotice = ui.text("", 14, WARNING, false).apply {
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            setPaddingRelative(ui.dp(16f), 0, ui.dp(16f), ui.dp(4f))
        }
        ui.add(content, roomNotice!!)
        val scroll = ScrollView(this)
        val column = ui.column().apply { setPaddingRelative(ui.dp(16f), 0, ui.dp(16f), ui.dp(12f)) }
        scroll.addView(column)
        roomScroll = scroll
        content.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        ui.section(column, "In the room", "")
        people = ui.column().also { ui.add(column, it) }
        ui.section(column, "Chat", "")
        chat = ui.column().also { ui.add(column, it) }
        typingLine = ui.text("", 12, MUTED, false).apply {
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            setPaddingRelative(ui.dp(16f), ui.dp(4f), ui.dp(16f), ui.dp(4f))
        }
        ui.add(content, typingLine!!)
        replyBar = ui.row().apply { setPaddingRelative(ui.dp(16f), ui.dp(4f), ui.dp(8f), ui.dp(4f)) }
        ui.add(content, replyBar!!)
        if (room == null) return
        val draftKey = "${session.userId}:${room.id}"
        val composer = ui.row().apply { setPaddingRelative(ui.dp(12f), ui.dp(6f), ui.dp(8f), ui.dp(8f)) }
        val input = ui.input("Message", true).apply {
            maxLines = 5
            setText(app.drafts[draftKey].orEmpty())
            // Added after the draft is restored, so restoring it does not count as typing.
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(text: Editable?) = typed(room, draftKey, text?.toString().orEmpty())
            })
        }
        editor = input
        // A picked file waits above the message field; Attachments.send sends it without a caption.
        attachments.attach(content, "room", room.id, ConnectedActivityExternalSyntheticLambda7(input)) { app.draftReplies[draftKey] }
        composer.addView(attachments.button("room", room.id))
        composer.addView(input, ui.weight())
        composer.addView(ui.iconButton("send", "Send message", BLUE, true, ConnectedActivityExternalSyntheticLambda5(this, room, input, draftKey)))
        ui.add(content, composer)
    }

    /** Follows the attachment of the room or thread on show. */
    fun updateAttachments() {
        threadId?.let { if (screenKey == "thread:$it") attachments.update("dm", it) }
        val room = roomSnapshot.current ?: return
        if (screenKey == "room:${room.id}") attachments.update("room", room.id)
    }

    /** Keeps the draft and tells the room you are typing; typing ends on its own after a pause. */
    private fun typed(room: RoomSummary, draftKey: String, text: String) {
        app.draft(draftKey, text)
        if (text.isBlank()) return app.rooms.setTyping(false)
        val token = accountSnapshot.session?.token ?: return
        val epoch = app.rooms.conversationEpoch ?: return
        app.rooms.setTyping(true)
        typingJob?.cancel()
        typingJob = app.scope.launch { typingTimeout(this@ConnectedActivity, token, room, epoch) }
    }

    private fun updateRoom() {
        val session = accountSnapshot.session ?: return
        val state = roomSnapshot
        roomNotice?.let {
            val notice = state.error ?: if (state.joining) "Joining" else if (!state.connected) "Reconnecting" else ""
            if (it.text.toString() != notice) it.text = notice
            it.visibility = if (notice.isEmpty()) View.GONE else View.VISIBLE
        }
        val room = state.current ?: return
        val details = listOfNotNull(if (room.count == 1) "1 person" else "${room.count} people", room.inviteCode?.let { "Code $it" }).joinToString(" · ")
        roomTitle?.let { if (it.text.toString() != room.name) it.text = room.name }
        roomDetails?.let { if (it.text.toString() != details) it.text = details }
        roomSave?.let {
            val saved = room.id in state.library.saved
            it.contentDescription = if (saved) "Unsave room" else "Save room"
            it.isSelected = saved
            it.isEnabled = state.savedSyncReady && !state.savedSyncBusy
        }
        val shownRoom = listOf(room.participants, room.moderatorMuted, room.hostId, state.permissions, callSnapshot.streams, app.mediaGrant.value)
        if (shownRoom != shownPeople) {
            shownPeople = shownRoom
            people?.let { list ->
                list.removeAllViews()
                // People with their microphone on come first.
                val voice = room.participants.filterNot { it.muted }.map { it.id }.toSet()
                room.participants.sortedWith(UpdateSortComparator(voice)).forEach { person -> personRow(list, person, room, session.userId) }
            }
        }
        if (state.messages != shownMessages) {
            shownMessages = state.messages
            chat?.let { list ->
                list.removeAllViews()
                if (state.messages.isEmpty()) ui.add(list, ui.text("No messages yet.", 14, MUTED, false))
                val known = state.messages.map { it.id }.toSet()
                state.messages.forEach { message ->
                    RoomChatContent.row(ui, list, message, known, session.userId, attachments, room.id, UpdateLambda72(this, message)::invoke, UpdateLambda73(this, message)::invoke)
                }
                roomScroll?.let { scroll -> scroll.post { scroll.fullScroll(View.FOCUS_DOWN) } }
            }
        }
        typingLine?.let {
            val names = state.typing
            val text = when (names.size) {
                0 -> ""
                1 -> "${names[0]} is typing"
                2 -> "${names[0]} and ${names[1]} are typing"
                else -> "${names[0]}, ${names[1]} and others are typing"
            }
            if (it.text.toString() != text) it.text = text
            it.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
        }
        updateRoomReply()
        updateAttachments()
    }

    private fun personRow(parent: LinearLayout, person: Person, room: RoomSummary, owner: String) {
        val row = ui.row().apply { setPaddingRelative(0, ui.dp(8f), 0, ui.dp(8f)) }
        row.addView(ui.icon(if (person.muted) "mic_off" else "mic", 18, if (person.muted) MUTED else BLUE), ui.params(28, 28))
        row.addView(View(this), ui.params(8, 1))
        val details = buildList {
            when {
                person.id == room.hostId -> add("Host")
                person.roomRole == "dj" -> add("DJ")
                person.roomRole == "room_moderator" -> add("Moderator")
            }
            if (person.id in room.moderatorMuted) add("Muted by a moderator")
            if (person.deafened) add("Deafened")
            person.activity?.let { add(it) }
        }.joinToString(" · ")
        row.addView(ui.labels(if (person.id == owner) "${person.name} (you)" else person.name, details), ui.weight())
        participantStreamActions(row, person)
        // Only people you may moderate open the options.
        if (roomSnapshot.permissions.actions(owner, person, room).isNotEmpty()) {
            row.addView(ui.icon("chevron_right", 16, MUTED), ui.params(24, 24))
            ui.action(row, "Manage ${person.name}", UpdateLambda69(this, person))
        }
        ui.add(parent, row)
    }

    fun updateRoomReply() {
        val bar = replyBar ?: return
        val session = accountSnapshot.session ?: return
        val room = roomSnapshot.current ?: return
        val draftKey = "${session.userId}:${room.id}"
        val replyId = app.draftReplies[draftKey]
        val message = replyId?.let { id -> roomSnapshot.messages.firstOrNull { it.id == id } }
        val shown = listOf(draftKey, replyId, message)
        if (shown == shownReply) return
        shownReply = shown
        bar.removeAllViews()
        bar.visibility = if (replyId == null) View.GONE else View.VISIBLE
        if (replyId == null) return
        bar.addView(ui.icon("reply", 16, BLUE), ui.params(24, 24))
        bar.addView(ui.labels("Replying to ${message?.name ?: "a message"}", message?.text?.take(120).orEmpty()), ui.weight())
        bar.addView(ui.iconButton("x", "Cancel reply", MUTED, false, ConnectedActivityExternalSyntheticLambda54(this, draftKey)))
    }

    internal fun updateLambda69(person: Person) = participantOptions(person)

    internal fun updateLambda72(message: ChatMessage): Any? = roomMessageActions(message)

    internal fun updateLambda73(message: ChatMessage, first: String): Any? =
        app.scope.launch { ReactTask(this@ConnectedActivity, message, first).execute() }

    private fun roomOptions(room: RoomSummary, scope: RoomActionScope) {
        val dialog = Dialog(this)
        val body = ui.column()
        room.inviteCode?.let {
            ui.add(body, ui.text("Room code: $it", 15, MUTED, false))
            ui.gap(body, 12)
        }
        sheetAction(dialog, body, "Invite friends", "user_plus", ConnectedActivityExternalSyntheticLambda77(this, room, screenKey, scope))
        sheetAction(dialog, body, "Music", "music", RoomOptionsLambda212(this, "music", room, scope))
        sheetAction(dialog, body, "Games", "gamepad", RoomOptionsLambda212(this, "games", room, scope))
        sheetAction(dialog, body, "Leave room", "log_out", ConnectedActivityExternalSyntheticLambda76(this, screenKey, scope))
        sheet(dialog, room.name, body, ConnectedActivityExternalSyntheticLambda78(this, scope))
    }

    private fun inviteFriends(room: RoomSummary, scope: RoomActionScope) {
        val dialog = Dialog(this)
        val body = ui.column()
        val query = ui.input("Search friends", false).apply { ui.leadingIcon(this, "search") }
        ui.add(body, query)
        ui.gap(body, 8)
        val notice = status(body)
        val list = ui.column()
        ui.add(body, list)
        val invited = mutableSetOf<String>()
        val busy = mutableSetOf<String>()
        val previousQuery = Ref.ObjectRef<String?>()
        query.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(text: Editable?) {
                if (previousQuery.element != text?.toString()?.trim()) renderFriends(invited, busy, query, previousQuery, list, scope, room, notice)
            }
        })
        form(dialog, "Invite friends to ${room.name}", body, `ConnectedActivity$$ExternalSyntheticLambda128`(this))
        renderFriends(invited, busy, query, previousQuery, list, scope, room, notice)
        // The friend list is fetched again, so friends made meanwhile show up.
        app.scope.launch {
            app.social.refreshConversations()
            if (inviteFriendsCurrent(scope) && activeDialog === dialog) renderFriends(invited, busy, query, previousQuery, list, scope, room, notice)
        }
    }

    fun inviteFriendsCurrent(boundary: RoomActionScope): Boolean = ownsRoomAction(boundary)

    /** Lists the friends matching [query], each with an invite or how far its invite got. */
    fun renderFriends(invited: MutableSet<String>, busy: MutableSet<String>, query: EditText, previousQuery: Ref.ObjectRef<String?>, list: LinearLayout, boundary: RoomActionScope, room: RoomSummary, notice: TextView) {
        val needle = query.text.toString().trim()
        previousQuery.element = needle
        list.removeAllViews()
        val friends = app.social.state.value.friends
        val present = app.rooms.state.value.current?.participants.orEmpty().map { it.id }.toSet()
        val shown = friends.filter { needle.isEmpty() || it.name.contains(needle, true) || it.username.contains(needle, true) }
        if (shown.isEmpty()) ui.add(list, ui.text(if (friends.isEmpty()) "Friends you add can be invited here." else "No friends match.", 15, MUTED, false))
        shown.forEach { user ->
            val row = ui.row().apply { setPaddingRelative(0, ui.dp(6f), 0, ui.dp(6f)) }
            row.addView(ui.labels(user.name, "@${user.username}"), ui.weight())
            when {
                user.id in present -> row.addView(ui.text("In the room", 13, MUTED, false))
                user.id in invited -> row.addView(ui.text("Invited", 13, BLUE, true))
                user.id in busy -> row.addView(ui.text("Inviting", 13, MUTED, false))
                else -> row.addView(ui.command("Invite", false, ConnectedActivityExternalSyntheticLambda67(busy, user, invited, this, boundary, query, previousQuery, list, room, notice)).apply {
                    contentDescription = "Invite ${user.name}"
                })
            }
            ui.add(list, row)
        }
    }

    private fun leaveDialog(scope: RoomActionScope) {
        val room = roomSnapshot.current ?: return
        val dialog = Dialog(this)
        val body = ui.column()
        ui.add(body, ui.text("You will leave the voice chat and the room's chat.", 15, MUTED, false))
        ui.gap(body, 20)
        ui.add(body, ui.destructiveCommand("Leave", ConnectedActivityExternalSyntheticLambda50(this, scope)))
        ui.gap(body, 8)
        ui.add(body, ui.command("Stay", false, ConnectedActivityExternalSyntheticLambda51(this)))
        form(dialog, "Leave ${room.name}?", body, ConnectedActivityExternalSyntheticLambda53(this, scope))
    }

    private fun participantOptions(person: Person) {
        val session = accountSnapshot.session ?: return
        val room = roomSnapshot.current ?: return
        val scope = roomScope() ?: return
        val dialog = Dialog(this)
        val body = ui.column()
        val actions = roomSnapshot.permissions.actions(session.userId, person, room)
        if (actions.isEmpty()) ui.add(body, ui.text("There is nothing you can change for ${person.name}.", 15, MUTED, false))
        actions.forEach { action ->
            val (label, icon) = MODERATION[action] ?: return@forEach
            sheetAction(dialog, body, label, icon, `ConnectedActivity$$ExternalSyntheticLambda129`(this, session.token, person, action, scope, label, "$label: ${person.name}?"))
        }
        sheet(dialog, person.name, body, `ConnectedActivity$$ExternalSyntheticLambda118`(this, person.id, scope))
    }

    private fun roomMessageActions(message: ChatMessage) {
        val session = accountSnapshot.session ?: return
        val scope = roomScope() ?: return
        val epoch = app.rooms.conversationEpoch ?: return
        val dialog = Dialog(this)
        val body = ui.column()
        sheetAction(dialog, body, "Reply", "reply", ConnectedActivityExternalSyntheticLambda44(this, message, scope, epoch))
        if (roomSnapshot.reactionsAvailable) {
            val reactions = ui.row()
            RoomReaction.choices.forEachIndexed { index, emoji ->
                val chip = ui.command(emoji, false, ConnectedActivityExternalSyntheticLambda46(this, scope, epoch, message, emoji))
                chip.contentDescription = "React with ${RoomChatContent.reactionNames[index]}"
                reactions.addView(chip, ui.weight())
            }
            ui.add(body, reactions)
            ui.gap(body, 8)
        }
        // Only your own files can be removed.
        if (message.userId == session.userId && message.fileId != null && message.attachment != null) {
            sheetAction(dialog, body, "Delete attachment", "trash_2", ConnectedActivityExternalSyntheticLambda45(this, scope, epoch, message))
        }
        sheet(dialog, "Message from ${message.name}", body, RoomMessageCurrentCheck(this, scope, epoch, message))
    }

    // Messages: conversation list, thread, message notices

    /** Records voice messages in the open thread; it registers for activity results, so it is made in onCreate. */
    lateinit var voiceNotes: VoiceNoteComposer
    private var conversationList: LinearLayout? = null
    private var conversationNotice: TextView? = null
    private var shownConversations: Any? = null
    /** The peer of the thread page built last; leaving that page closes the thread. */
    private var shownThread: String? = null
    private var threadScroll: ConversationScrollView? = null
    private var threadRows: LinearLayout? = null
    private var threadTitle: TextView? = null
    private var threadNotice: TextView? = null
    private var olderMessages: TextView? = null
    private var threadReplyBar: LinearLayout? = null
    private var shownThreadMessages: List<DirectMessage>? = null
    private var shownReadAt = -1L
    private var shownEmpty = false
    private var shownThreadReply: Any? = null
    private var readJob: Job? = null
    /** The thread the message notifier was last told is on screen. */
    private var noticePeer: String? = null

    /** The messages tab: conversations first, then friends without one yet. */
    private fun messagesPage(parent: LinearLayout) {
        val header = ui.row()
        header.addView(ui.heading("Messages", 23), ui.weight())
        header.addView(ui.iconButton("refresh_cw", "Refresh messages", MUTED, false, `ConnectedActivity$$ExternalSyntheticLambda103`(this)))
        ui.add(parent, header)
        ui.gap(parent, 12)
        val commands = ui.row()
        commands.addView(ui.commandWithIcon("New message", "message_circle", true, `ConnectedActivity$$ExternalSyntheticLambda104`(this)), ui.weight())
        commands.addView(View(this), ui.params(8, 1))
        commands.addView(ui.commandWithIcon("New group", "users", false, `ConnectedActivity$$ExternalSyntheticLambda105`(this)), ui.weight())
        ui.add(parent, commands)
        ui.gap(parent, 8)
        conversationNotice = ui.text("", 14, WARNING, false).apply { accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }
        ui.add(parent, conversationNotice!!)
        conversationList = ui.column()
        ui.add(parent, conversationList!!)
        shownConversations = null
    }

    private fun updateConversations() {
        val list = conversationList ?: return
        val state = socialSnapshot
        conversationNotice?.let {
            val notice = state.conversationsError.orEmpty()
            if (it.text.toString() != notice) it.text = notice
            it.visibility = if (notice.isEmpty()) View.GONE else View.VISIBLE
        }
        val groups = groupSnapshot.groups
        val shown = listOf(state.conversations, state.friends, state.conversationsLoading, groups)
        if (shown == shownConversations) return
        shownConversations = shown
        list.removeAllViews()
        val others = state.friends.filter { friend -> state.conversations.none { it.user.id == friend.id } }
        if (state.conversations.isEmpty() && others.isEmpty() && groups.isEmpty()) {
            ui.gap(list, 12)
            ui.add(list, ui.text(if (state.conversationsLoading) "Loading conversations" else "No conversations yet. Friends you add can be messaged here.", 15, MUTED, false))
            return
        }
        if (groups.isNotEmpty()) ui.section(list, "Groups", "")
        groups.forEach { group ->
            val row = ui.row().apply { setPaddingRelative(0, ui.dp(10f), 0, ui.dp(10f)) }
            row.addView(ui.icon("users", 18, BLUE), ui.params(26, 26))
            row.addView(ui.labels(group.name, if (group.members.size == 1) "1 member" else "${group.members.size} members"), ui.weight())
            if (group.unread > 0) row.addView(ui.badge(if (group.unread > 99) "99+" else group.unread.toString(), BLUE, ""))
            ui.action(row, "Open group ${group.name}", `ConnectedActivity$$ExternalSyntheticLambda110`(this, group))
            ui.add(list, row)
            ui.divider(list)
        }
        if (state.conversations.isNotEmpty()) ui.section(list, "Conversations", "")
        state.conversations.forEach { row ->
            val unread = if (row.unread > 99) "99+" else row.unread.toString()
            conversationRow(list, row.user, row.last.ifBlank { "@${row.user.username}" }, if (row.unread > 0) unread else null,
                "Open conversation with ${row.user.name}" + if (row.unread > 0) ", $unread unread" else "", `ConnectedActivity$$ExternalSyntheticLambda111`(this, row))
        }
        if (others.isNotEmpty()) ui.section(list, "Friends", "")
        others.forEach { user -> conversationRow(list, user, "@${user.username}", null, "Message ${user.name}", `ConnectedActivity$$ExternalSyntheticLambda112`(this, user)) }
    }

    private fun conversationRow(parent: LinearLayout, user: PublicUser, details: String, badge: String?, label: String, open: Runnable) {
        val row = ui.row().apply { setPaddingRelative(0, ui.dp(10f), 0, ui.dp(10f)) }
        row.addView(PresenceDot(this, ui, user), ui.params(16, 16))
        row.addView(View(this), ui.params(10, 1))
        row.addView(ui.labels(user.name, details), ui.weight())
        badge?.let { row.addView(ui.badge(it, BLUE, "")) }
        ui.action(row, label, open)
        ui.add(parent, row)
        ui.divider(parent)
    }

    /** Picks a friend to write to. */
    private fun friendPicker() {
        val session = accountSnapshot.session ?: return
        val dialog = Dialog(this)
        val body = ui.column()
        // The list follows the friends list while the picker is open.
        val friendsShown = visible?.launch {
            app.social.state.map { it.friends }.distinctUntilChanged().collect { friends ->
                body.removeAllViews()
                if (friends.isEmpty()) ui.add(body, ui.text("Friends you add can be messaged here.", 15, MUTED, false))
                friends.forEach { user ->
                    val row = ui.row().apply { setPaddingRelative(0, ui.dp(8f), 0, ui.dp(8f)) }
                    row.addView(ui.labels(user.name, "@${user.username}"), ui.weight())
                    ui.action(row, "Write to ${user.name}", `ConnectedActivity$$ExternalSyntheticLambda120`(this@ConnectedActivity, session, user))
                    ui.add(body, row)
                }
            }
        }
        form(dialog, "New message", body, `ConnectedActivity$$ExternalSyntheticLambda121`(this, session)) { friendsShown?.cancel() }
    }

    /** Opens the direct-message thread with [peer] on the messages tab. */
    fun openThread(peer: PublicUser) {
        if (accountSnapshot.session == null) return
        activeDialog?.dismiss()
        navigationRevision++
        destination = "messages"
        threadId = peer.id
        app.scope.launch { app.social.openThread(peer) }
        render()
    }

    /** Opens a group conversation in its own screen. */
    fun openGroup(id: String) {
        val session = accountSnapshot.session ?: return
        activeDialog?.dismiss()
        navigationRevision++
        startActivity(Intent(this, GroupActivity::class.java).putExtra("actorId", session.userId).putExtra("groupId", id))
    }

    private fun closeThread() {
        navigationRevision++
        threadId = null
        render()
    }

    /** Once another page replaces the thread page, the recording stops and the thread closes. */
    private fun leaveThread() {
        val peer = shownThread ?: return
        if (screenKey == "thread:$peer") return
        shownThread = null
        readJob?.cancel()
        threadScroll = null; threadRows = null; threadTitle = null; threadNotice = null; olderMessages = null; threadReplyBar = null
        voiceNotes.leave()
        if (app.social.state.value.peer?.id == peer) app.social.closeThread()
        updateNoticeVisibility()
    }

    private fun threadPage(content: LinearLayout) {
        val session = accountSnapshot.session ?: return
        val peerId = threadId ?: return
        val peer = app.social.state.value.peer?.takeIf { it.id == peerId }
        shownThread = peerId
        shownThreadMessages = null
        shownReadAt = -1L
        shownEmpty = false
        shownThreadReply = null
        val header = ui.row().apply { setPaddingRelative(ui.dp(4f), ui.dp(8f), ui.dp(8f), ui.dp(4f)) }
        header.addView(ui.iconButton("arrow_left", "Back to messages", MUTED, false, ConnectedActivityExternalSyntheticLambda68(this)))
        val titles = ui.column()
        threadTitle = ui.heading(peer?.name ?: "Conversation", 20).also { titles.addView(it, ui.params(-1, -2)) }
        titles.addView(ui.text(peer?.let { "@${it.username}" }.orEmpty(), 12, MUTED, false), ui.params(-1, -2))
        header.addView(titles, ui.weight())
        header.addView(ui.iconButton("phone", "Voice call", MUTED, false, ConnectedActivityExternalSyntheticLambda71(this)))
        header.addView(ui.iconButton("video", "Video call", MUTED, false) { app.social.state.value.peer?.takeIf { it.id == peerId }?.let { startDirectCall(it, true) } })
        ui.add(content, header)
        threadNotice = ui.text("", 14, WARNING, false).apply {
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            setPaddingRelative(ui.dp(16f), 0, ui.dp(16f), ui.dp(4f))
        }
        ui.add(content, threadNotice!!)
        val scroll = ConversationScrollView(this)
        val column = ui.column().apply { setPaddingRelative(ui.dp(16f), 0, ui.dp(16f), ui.dp(12f)) }
        olderMessages = ui.command("Load older messages", false, ConnectedActivityExternalSyntheticLambda69(this)).also { ui.add(column, it) }
        threadRows = ui.column().also { ui.add(column, it) }
        scroll.addView(column)
        // Each scroll or layout may bring the newest message into view, which marks it read.
        scroll.tailChanged = ConnectedActivityExternalSyntheticLambda70(this)::invoke
        threadScroll = scroll
        content.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        threadReplyBar = ui.row().apply { setPaddingRelative(ui.dp(16f), ui.dp(4f), ui.dp(8f), ui.dp(4f)) }
        ui.add(content, threadReplyBar!!)
        val draftKey = "${session.userId}:dm:$peerId"
        val input = ui.input("Message", true).apply {
            maxLines = 5
            setText(app.drafts[draftKey].orEmpty())
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(text: Editable?) = app.draft(draftKey, text?.toString().orEmpty())
            })
        }
        editor = input
        // A picked file or a recorded voice message waits above the message field.
        attachments.attach(content, "dm", peerId, ConnectedActivityExternalSyntheticLambda73(input), ConnectedActivityExternalSyntheticLambda75(this, draftKey))
        voiceNotes.attach(content)
        val composer = ui.row().apply { setPaddingRelative(ui.dp(12f), ui.dp(6f), ui.dp(8f), ui.dp(8f)) }
        composer.addView(attachments.button("dm", peerId))
        composer.addView(voiceNotes.button(peerId))
        composer.addView(input, ui.weight())
        composer.addView(ui.iconButton("send", "Send message", BLUE, true, ConnectedActivityExternalSyntheticLambda72(this, input, draftKey)))
        ui.add(content, composer)
    }

    private fun updateThread() {
        val peerId = threadId ?: return
        val state = socialSnapshot
        val peer = state.peer?.takeIf { it.id == peerId } ?: return
        threadTitle?.let { if (it.text.toString() != peer.name) it.text = peer.name }
        threadNotice?.let {
            val notice = state.threadError ?: if (state.threadLoading && state.messages.isEmpty()) "Loading messages" else ""
            if (it.text.toString() != notice) it.text = notice
            it.visibility = if (notice.isEmpty()) View.GONE else View.VISIBLE
        }
        olderMessages?.let {
            it.visibility = if (state.hasOlderMessages) View.VISIBLE else View.GONE
            it.isEnabled = !state.threadLoading
        }
        val empty = state.messages.isEmpty() && !state.threadLoading && state.threadError == null
        if (state.messages != shownThreadMessages || state.peerReadAt != shownReadAt || empty != shownEmpty) {
            val before = shownThreadMessages.orEmpty()
            shownThreadMessages = state.messages
            shownReadAt = state.peerReadAt
            shownEmpty = empty
            // Older messages come in above the ones on screen, which stay where they are.
            val older = before.isNotEmpty() && state.messages.size > before.size && state.messages.last() == before.last() && state.messages.first() != before.first()
            val scroll = threadScroll
            if (older && scroll != null) scroll.retainOlderPosition(ConnectedActivityRowsUpdater(threadRows, this)) else {
                updateSocialRows(threadRows)
                scroll?.contentChanged()
            }
            threadPageLambda115(this)
        }
        updateReplyBar()
        updateAttachments()
        voiceNotes.update()
        updateNoticeVisibility()
    }

    /** Draws the open thread's messages into [target]. */
    fun updateSocialRows(target: LinearLayout?) {
        val rows = target ?: return
        val session = accountSnapshot.session ?: return
        val state = socialSnapshot
        rows.removeAllViews()
        if (state.messages.isEmpty() && !state.threadLoading && state.threadError == null) {
            ui.gap(rows, 12)
            ui.add(rows, ui.text("No messages yet. Say hello.", 14, MUTED, false))
        }
        val known = state.messages.associateBy { it.id }
        state.messages.forEach { message ->
            val own = message.from == session.userId
            val file = message.attachment
            val attachment: ((LinearLayout) -> Unit)? = if (file == null) null else UpdateSocialRowsLambda136Lambda135(this, message, file)::invoke
            // Only invites sent to you open the room.
            val invite: (() -> Unit)? = if (own) null else UpdateSocialRowsLambda138Lambda137(this, message)::invoke
            val row = DirectMessageContent.row(ui, message, own, state.peerReadAt, message.replyToId?.let(known::get), attachment, invite, UpdateSocialRowsLambda139(this, message)::invoke)
            rows.addView(row, ui.params(-1, -2))
        }
    }

    /** The reply bar above the thread's message field. */
    fun updateReplyBar() {
        val bar = threadReplyBar ?: return
        val session = accountSnapshot.session ?: return
        val peerId = threadId ?: return
        val draftKey = "${session.userId}:dm:$peerId"
        val replyId = app.draftReplies[draftKey]
        val message = replyId?.let { id -> socialSnapshot.messages.firstOrNull { it.id == id } }
        val shown = listOf(draftKey, replyId, message)
        if (shown == shownThreadReply) return
        shownThreadReply = shown
        bar.removeAllViews()
        bar.visibility = if (replyId == null) View.GONE else View.VISIBLE
        if (replyId == null) return
        val name = if (message?.from == session.userId) "yourself" else socialSnapshot.peer?.name ?: "a message"
        bar.addView(ui.icon("reply", 16, BLUE), ui.params(24, 24))
        bar.addView(ui.labels("Replying to $name", message?.let(DirectMessagePreview::of)?.take(120).orEmpty()), ui.weight())
        bar.addView(ui.iconButton("x", "Cancel reply", MUTED, false, ConnectedActivityLambda37(this, draftKey)))
    }

    /** Whether the newest message of the open thread is on screen, so it may be marked read. */
    fun canReadThread(): Boolean {
        val state = app.social.state.value
        val visiblePeer = threadId?.takeIf { screenKey == "thread:$it" }
        return ConversationReadPolicy.allowed(started && resumed, hasWindowFocus(), threadScroll?.atLatest() == true, visiblePeer, state.peer?.id, state.threadLoading, state.threadRevoked)
    }

    /** Whether an action on [message], started under [token] in the thread with [peerId], still applies. */
    fun messageActionsCurrent(token: SessionRecord, peerId: String, message: DirectMessage): Boolean {
        val state = app.social.state.value
        return app.account.state.value.session?.token == token.token && screenKey == "thread:$peerId" &&
            state.peer?.id == peerId && !state.threadRevoked && state.messages.any { it.id == message.id }
    }

    fun openRoomInviteCurrent(actor: SessionRecord, peer: String, boundary: RoomActionScope, message: DirectMessage): Boolean =
        ownsRoomAction(boundary) && messageActionsCurrent(actor, peer, message)

    /** Reply to the message: it is quoted above the message field. */
    fun messageActionsLambda178(session: SessionRecord, name: String, message: DirectMessage): Any? {
        app.replyDraft("${session.userId}:dm:$name", message.id)
        updateReplyBar()
        return editor?.requestFocus()
    }

    fun messageActionsLambda182Lambda180(session: SessionRecord, name: String, message: DirectMessage) {
        activeDialog?.dismiss()
        if (!messageActionsCurrent(session, name, message)) return
        app.scope.launch { deleteActionMessage(session, name, message) }
    }

    fun messageActionsLambda182Lambda181() {
        activeDialog?.dismiss()
    }

    /** A message's attachment: open, play or save it. */
    fun updateSocialRowsLambda136Lambda135(message: DirectMessage, attachment: MessageAttachment, first: LinearLayout): Any? {
        val peer = threadId ?: return null
        return attachments.content(first, message.id, attachment, "dm", peer, message.type == "voice")
    }

    /** A room invite in the thread: its room and a way in, once the invite is checked. */
    fun updateSocialRowsLambda138Lambda137(message: DirectMessage): Any? {
        val session = accountSnapshot.session ?: return null
        val peer = threadId ?: return null
        val invitation = RoomInvitation.parse(message.text) ?: return null
        val boundary = roomScope() ?: return null
        val dialog = Dialog(this)
        val body = ui.column()
        val content = ui.column()
        ui.add(content, ui.text("Checking the invite", 15, MUTED, false))
        ui.add(body, content)
        ui.gap(body, 12)
        val status = status(body)
        form(dialog, invitation.name, body, valid = { openRoomInviteCurrent(session, peer, boundary, message) })
        return app.scope.launch { roomInviteCheck(this@ConnectedActivity, message, session, dialog, content, invitation, status, peer, boundary) }
    }

    /** The message's actions: reply, copy, and delete for your own. */
    fun updateSocialRowsLambda139(message: DirectMessage): Any? {
        val session = accountSnapshot.session ?: return null
        val peer = threadId ?: return null
        val dialog = Dialog(this)
        val body = ui.column()
        fun action(label: String, icon: String, callback: Function0<*>) {
            ui.add(body, ui.commandWithIcon(label, icon, false, `ConnectedActivity$$ExternalSyntheticLambda102`(this, callback, session, peer, message)))
            ui.gap(body, 8)
        }
        action("Reply", "reply", MessageActionsLambda178(this, session, peer, message))
        if (message.text.isNotBlank()) action("Copy text", "copy", `ConnectedActivity$$ExternalSyntheticLambda100`(this, message))
        if (message.from == session.userId) action("Delete message", "trash_2", `ConnectedActivity$$ExternalSyntheticLambda101`(this, session, peer, message))
        return sheet(dialog, "Message", body, messageActionCheck(session, peer, message))
    }

    /** Tells the message notifier which thread is on screen, so its messages are not notified. */
    private fun updateNoticeVisibility() {
        val session = accountSnapshot.session
        val peer = threadId?.takeIf { resumed && session != null && screenKey == "thread:$it" }
        if (peer == noticePeer) return
        noticePeer = peer
        app.messageNotices.visible(session?.userId?.takeIf { peer != null }, peer)
    }

    /** A tapped message notification opens its conversation, if it was for this account. */
    private fun openMessageNotice(intent: Intent?) {
        val notice = intent ?: return
        val target = MessageNoticeTarget.parse(notice.getStringExtra("noticePeer"), notice.getStringExtra("noticeGroup")) ?: return
        // A notice is followed once, not again when the activity is recreated.
        notice.removeExtra("noticePeer")
        notice.removeExtra("noticeGroup")
        val session = app.account.state.value.session ?: return
        if (notice.getStringExtra("noticeUser") != session.userId || notice.getStringExtra("noticeOwner") != notificationOwner(session)) return
        val revision = ++navigationRevision
        app.scope.launch { handleMessageNotice(target, revision, session) }
    }

    // --- dialogs ---

    private fun status(parent: LinearLayout): TextView = ui.text("", 14, 0xffff8090.toInt(), false).apply {
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        ui.add(parent, this)
        ui.gap(parent, 12)
    }

    /**
     * Shows [body] under [title] in [dialog], the one dialog on show. It closes once [valid] says
     * its state is gone, and [dismissed] runs when it closes.
     */
    private fun form(dialog: Dialog, title: String, body: LinearLayout, valid: () -> Any? = FormLambda261(), dismissed: () -> Any? = FormLambda262()) {
        activeDialog?.dismiss()
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val card = ui.column().apply { setPaddingRelative(ui.dp(20f), ui.dp(20f), ui.dp(20f), ui.dp(16f)) }
        ui.add(card, ui.text(title, 19, 0xfff2f5fb.toInt(), true))
        ui.gap(card, 16)
        ui.add(card, body)
        show(dialog, card, Gravity.CENTER, null, valid, dismissed)
    }

    /** A sheet of actions at the bottom of the screen, closed by its header button. */
    private fun sheet(dialog: Dialog, title: String, body: LinearLayout, valid: () -> Any?) {
        activeDialog?.dismiss()
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val header = ui.row().apply {
            setPaddingRelative(ui.dp(16f), ui.dp(8f), ui.dp(8f), ui.dp(8f))
            addView(ui.heading(title, 18), ui.weight())
            addView(ui.iconButton("x", "Close", MUTED, false, `ConnectedActivity$$ExternalSyntheticLambda1`(dialog)))
        }
        val content = ui.column().apply { setPaddingRelative(ui.dp(16f), 0, ui.dp(16f), ui.dp(16f)) }
        ui.add(content, body)
        show(dialog, content, Gravity.BOTTOM, header, valid, FormLambda262())
    }

    private fun show(dialog: Dialog, content: View, gravity: Int, header: View?, valid: () -> Any?, dismissed: () -> Any?) {
        dialog.setOnDismissListener(ConnectedActivityLambda2(dismissed, this, dialog))
        activeDialog = dialog
        activeDialogValid = { valid() != false }
        NativeDialog.show(ui, dialog, content, gravity, header)
    }

    private fun sheetAction(dialog: Dialog, parent: LinearLayout, label: String, icon: String, action: () -> Any?) {
        ui.add(parent, ui.commandWithIcon(label, icon, false, ConnectedActivityExternalSyntheticLambda66 {
            dialog.dismiss()
            action()
        }))
        ui.gap(parent, 8)
    }

    fun reconnectLambda32() {
        visible?.launch { reconnectValidate(this@ConnectedActivity) }
    }

    fun reconnectLambda33() {
        visible?.launch { reconnectLogout(this@ConnectedActivity) }
    }

    // Feed, You, profile viewer, groups, calls, room activities

    /** The posts of the feed and of your profile; bound to one session, so another session gets new ones. */
    private var posts: PostController? = null
    private val feedTabs = mutableListOf<Pair<String, TextView>>()
    private var feedNotice: TextView? = null
    private var feedList: LinearLayout? = null
    private var shownFeed: Any? = null
    private var profileList: LinearLayout? = null
    private var shownProfile: Any? = null
    /** A profile opened from a post; its Message command comes back here with the peer. */
    private val profileViewer = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), `ConnectedActivity$$ExternalSyntheticLambda11`(this)::onActivityResult)
    // The call bar above the tabs: voice of the room or of a direct call.
    private val callActions = CallActionController(this)
    private var pendingCamera: ScopedCaptureAction? = null
    private val cameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val request = pendingCamera ?: return@registerForActivityResult
        pendingCamera = null
        if (granted) captureCamera(request)
    }
    private var callBar: LinearLayout? = null
    private var shownCall: Any? = null

    /** The controller of the session signed in now, made again after an account change. */
    private fun postControls(): PostController? {
        val token = app.account.state.value.session?.token ?: return null
        posts?.let { if (it.matches(token)) return it else it.dispose() }
        return PostController(this, ui, ConnectedActivityLambda38(this)::invoke, openProfile = openProfileReference(this)).also { posts = it }
    }

    private fun feedPage(parent: LinearLayout) {
        val header = ui.row()
        header.addView(ui.heading("Feed", 23), ui.weight())
        header.addView(ui.iconButton("refresh_cw", "Refresh feed", MUTED, false) { visible?.launch { LoadFeedTask(this@ConnectedActivity).execute() } })
        header.addView(ui.iconButton("plus", "New post", BLUE, true, ConnectedActivityLambda40(this)))
        ui.add(parent, header)
        ui.gap(parent, 12)
        val tabs = ui.row()
        feedTabs.clear()
        FEED_TABS.forEach { (value, label) ->
            val segment = ui.segment(label, ConnectedActivityLambda42(this, value))
            feedTabs += value to segment
            tabs.addView(segment, ui.weight())
        }
        ui.add(parent, tabs)
        ui.gap(parent, 8)
        feedNotice = ui.text("", 14, WARNING, false).apply { accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }
        ui.add(parent, feedNotice!!)
        feedList = ui.column().also { ui.add(parent, it) }
        shownFeed = null
    }

    /** Redraws the posts only when they, the tab, paging or the busy posts changed. */
    private fun updateFeed() {
        val list = feedList ?: return
        val state = socialSnapshot
        feedTabs.forEach { (value, view) -> if (view.isSelected != (value == state.feedTab)) ui.segmentState(view, value == state.feedTab) }
        feedNotice?.let {
            val notice = state.feedError ?: if (state.feedLoading && state.posts.isEmpty()) "Loading posts" else ""
            if (it.text.toString() != notice) it.text = notice
            it.visibility = if (notice.isEmpty()) View.GONE else View.VISIBLE
        }
        val controls = postControls() ?: return
        val shown = listOf(state.posts, state.feedTab, state.feedStale, state.feedLoading, state.hasOlderPosts, postActions.busy, controls)
        if (shown == shownFeed) return
        shownFeed = shown
        list.removeAllViews()
        // New or changed posts were announced; they show once the feed is loaded again.
        if (state.feedStale) {
            ui.add(list, ui.commandWithIcon("Show new posts", "refresh_cw", false) { visible?.launch { LoadFeedTask(this@ConnectedActivity).execute() } })
            ui.gap(list, 8)
        }
        if (state.posts.isEmpty() && !state.feedLoading) {
            ui.gap(list, 12)
            ui.add(list, ui.text(if (state.feedTab == "friends") "Posts from you and your friends show here." else "No posts yet.", 15, MUTED, false))
        }
        state.posts.forEach { PostContent.render(this, ui, list, it, controls, it.optString("id") in postActions.busy) }
        // The tab chosen again loads its next older page.
        if (state.hasOlderPosts) {
            ui.gap(list, 12)
            ui.add(list, ui.command(if (state.feedLoading) "Loading posts" else "Load older posts", false, ConnectedActivityLambda42(this, state.feedTab)).apply { isEnabled = !state.feedLoading })
        }
    }

    /** The "you" tab: the account, then your own profile with its presence, history and posts. */
    private fun profilePage(parent: LinearLayout) {
        you(parent)
        ui.gap(parent, 12)
        ui.add(parent, ui.commandWithIcon(getString(R.string.settings_title), "settings", false, ConnectedActivityLambda36(this)))
        ui.gap(parent, 20)
        profileList = ui.column().also { ui.add(parent, it) }
        shownProfile = null
    }

    private fun updateProfilePage() {
        val list = profileList ?: return
        val session = accountSnapshot.session ?: return
        val controls = postControls() ?: return
        // app.social holds one profile; only your own is shown here.
        val state = socialSnapshot.takeIf { it.profile?.optJSONObject("user")?.optString("userId") == session.userId }
            ?: socialSnapshot.copy(profile = null, history = null, profilePosts = emptyList(), hasOlderProfilePosts = false)
        val shown = listOf(state.profile?.toString(), state.history?.toString(), state.historyError, state.profileLoading, state.profilePosts, state.profilePostsLoading, state.profilePostsError, state.hasOlderProfilePosts, postActions.busy, controls)
        if (shown == shownProfile) return
        shownProfile = shown
        list.removeAllViews()
        ProfileContent.render(this, ui, list, state, controls, { older -> visible?.launch { loadProfilePosts(older) } }, postActions.busy)
    }

    /** Opens a profile; its Message command returns the peer to [profileViewer]. */
    fun openProfile(id: String) {
        val session = app.account.state.value.session ?: return
        profileViewer.launch(Intent(this, ProfileActivity::class.java).putExtra("actorId", session.userId).putExtra("userId", id))
    }

    // --- groups ---

    /** The new-group dialog: a name and 2 to 19 friends. The messages page offers it. */
    internal fun createGroup() {
        val actor = accountSnapshot.session ?: return
        val dialog = Dialog(this)
        val opened = Ref.ObjectRef<Dialog?>()
        val submit = Ref.ObjectRef<TextView?>()
        val chosen = LinkedHashSet<String>()
        val body = ui.column()
        ui.add(body, ui.text("Group name", 13, MUTED, true))
        ui.gap(body, 8)
        val name = ui.input("Group name", false).apply { filters = arrayOf(InputFilter.LengthFilter(60)) }
        ui.add(body, name)
        ui.gap(body, 16)
        val query = ui.input("Search friends", false).apply { ui.leadingIcon(this, "search") }
        ui.add(body, query)
        ui.gap(body, 8)
        val count = ui.text("", 13, MUTED, false)
        ui.add(body, count)
        val people = ui.column()
        ui.add(body, people)
        ui.gap(body, 12)
        val feedback = status(body)
        submit.element = ui.command("Create group", true, `ConnectedActivity$$ExternalSyntheticLambda0`(this, actor, opened, name, chosen))
        ui.add(body, submit.element!!)
        ui.gap(body, 8)
        ui.add(body, ui.command("Cancel", false, `ConnectedActivity$$ExternalSyntheticLambda1`(dialog)))
        name.addTextChangedListener(GroupValidationWatcher(submit, this, name, chosen, count, actor, opened))
        query.addTextChangedListener(FriendsQueryWatcher(people, query, this, chosen, submit, name, count, actor, opened))
        opened.element = dialog
        var watcher: Job? = null
        form(dialog, "New group", body, { createGroupValid(actor, opened) }) {
            watcher?.cancel()
            ConnectedActivityLambda41(opened)()
        }
        watcher = visible?.launch { app.groups.state.collect(GroupSnapshotCollector(feedback, submit, this@ConnectedActivity, actor, opened, name, chosen, count)) }
        createGroupFriends(people, query, this, chosen, submit, name, count, actor, opened)
        // The friend list is fetched again, so friends made meanwhile can be chosen.
        app.scope.launch {
            app.social.refreshConversations()
            createGroupFriends(people, query, this@ConnectedActivity, chosen, submit, name, count, actor, opened)
        }
    }

    /** The new-group dialog [opened] is still the one on show, for the session [actor]. */
    fun createGroupValid(actor: SessionRecord, opened: Ref.ObjectRef<Dialog?>): Boolean =
        started && opened.element != null && opened.element === activeDialog && app.account.state.value.session?.token == actor.token

    // --- calls ---

    /** A direct call to [peer]; in a room, you are asked to leave it first. */
    internal fun startDirectCall(peer: PublicUser, video: Boolean) {
        val session = accountSnapshot.session ?: return
        val scope = roomScope() ?: return
        val room = app.rooms.state.value.current
        if (room == null && app.rooms.mediaGrant.value == null) return startDirectCallLambda165(scope, session, peer, video)
        val dialog = Dialog(this)
        val body = ui.column()
        ui.add(body, ui.text("You will leave ${room?.name ?: "the room"} to call ${peer.name}.", 15, MUTED, false))
        ui.gap(body, 20)
        ui.add(body, ui.command("Leave and call", true, StartDirectCallLambda165(this, scope, session, peer, video)))
        ui.gap(body, 8)
        ui.add(body, ui.command("Stay", false, StartDirectCallLambda166(this)))
        form(dialog, "Call ${peer.name}?", body, `ConnectedActivity$$ExternalSyntheticLambda107`(this, scope, session, peer))
    }

    fun startDirectCallLambda165(scope: RoomActionScope, session: SessionRecord, user: PublicUser, flag: Boolean) {
        activeDialog?.dismiss()
        app.scope.launch { StartDirectCallTask(this@ConnectedActivity, scope, session, user, flag).execute() }
    }

    fun startDirectCallLambda166() {
        activeDialog?.dismiss()
    }

    /** A call to [peer] may start while [owner] is signed in, this screen shows and no call is under way. */
    fun startDirectCallCurrent(owner: SessionRecord, peer: PublicUser): Boolean =
        started && app.account.state.value.session?.token == owner.token && peer.id != owner.userId &&
            app.directCalls.state.value.call?.takeUnless { it.terminal } == null

    /** The call bar follows the media grant, the direct call and the call state. */
    fun updateCallButtons() {
        if (key != "main") return
        val content = page ?: return
        val grant = app.mediaGrant.value
        val direct = app.directCalls.state.value
        val call = direct.call?.takeUnless { it.terminal }
        val state = app.callState.value
        val bar = callBar?.takeIf { it.parent === root } ?: ui.row().apply {
            setPaddingRelative(ui.dp(12f), ui.dp(4f), ui.dp(8f), ui.dp(4f))
            setBackgroundColor(0xFF0D1220.toInt())
            root.addView(this, root.indexOfChild(content) + 1, ui.params(-1, -2))
            callBar = this
            shownCall = null
        }
        // Speakers change often and are not shown here.
        val shown = listOf(grant, call, state.copy(speaking = emptySet()), direct.busy, direct.binding, direct.error)
        if (shown == shownCall) return
        shownCall = shown
        bar.removeAllViews()
        bar.visibility = if (call != null || grant != null || direct.error != null) View.VISIBLE else View.GONE
        if (call == null && grant == null) {
            // A call that could not start leaves only its error, until it is dismissed.
            bar.addView(ui.labels("Call", direct.error ?: return), ui.weight())
            bar.addView(ui.iconButton("x", "Dismiss call error", MUTED, false) { app.directCalls.clearError() })
            return
        }
        val status = direct.error ?: state.error ?: when {
            call?.incoming == true -> "Incoming ${if (call.video) "video" else "voice"} call"
            call?.state == "ringing" -> "Calling"
            call?.state == "ending" -> "Ending call"
            state.moderatorMuted -> "Muted by moderator"
            state.status == "connected" -> "Voice connected"
            state.status == "recovering" -> "Reconnecting voice"
            state.status == "failed" -> "Voice disconnected"
            else -> "Connecting voice"
        }
        bar.addView(ui.labels(call?.peer?.name ?: grant!!.name, status), ui.weight())
        if (grant != null) {
            val connected = state.status == "connected"
            bar.addView(ui.iconButton(if (state.intent.muted) "mic_off" else "mic", if (state.intent.muted) "Unmute microphone" else "Mute microphone", if (state.intent.muted) WARNING else TEXT, false, ConnectedActivityExternalSyntheticLambda56(this)).apply {
                // Muted by a moderator, you can still mute yourself.
                isEnabled = !state.moderatorMuted || !state.intent.muted
            })
            bar.addView(ui.iconButton(if (state.intent.deafened) "headphone_off" else "headphones", if (state.intent.deafened) "Undeafen" else "Deafen", if (state.intent.deafened) WARNING else TEXT, false, ConnectedActivityExternalSyntheticLambda57(this)))
            bar.addView(ui.iconButton(if (state.camera) "video" else "video_off", if (state.camera) "Turn camera off" else "Turn camera on", if (state.camera) BLUE else TEXT, false, ConnectedActivityExternalSyntheticLambda58(this)).apply {
                isEnabled = connected && !state.captureBusy
            })
            bar.addView(ui.iconButton("maximize_2", "Open video", TEXT, false, ConnectedActivityExternalSyntheticLambda60(this)).apply { isEnabled = connected })
        }
        // A call under way whose voice session this phone no longer holds (it moved to another
        // login or was lost) can be taken back here.
        if (call != null && grant == null && !call.incoming && call.state in setOf("connecting", "active", "reconnecting") && !direct.binding) {
            bar.addView(ui.iconButton("phone", "Resume call", BLUE, false) { updateCallLambda155(this) }.apply { isEnabled = !direct.busy })
        }
        val hangUp = when {
            call?.incoming == true -> "Decline call"
            call != null -> "End call"
            else -> "Leave room"
        }
        bar.addView(ui.iconButton("phone_off", hangUp, 0xFFFF8090.toInt(), false, ConnectedActivityExternalSyntheticLambda59(this)).apply {
            isEnabled = !direct.busy && call?.state != "ending"
        })
    }

    /** Turns the camera of the call on or off, as the request expected it to be. */
    private fun captureCamera(request: ScopedCaptureAction) {
        val state = app.callState.value
        if (state.status != "connected" || !request.matches(app.account.state.value.session?.userId, app.mediaGrant.value, state.camera, state.sharing)) return
        try {
            startService(Intent(this, NativeCallService::class.java).setAction("ir.alrelix.native.CAMERA")
                .putExtra("leaseId", request.leaseId)
                .putExtra("userId", request.userId)
                .putExtra("roomId", request.roomId)
                .putExtra("expectedCaptureEnabled", request.expectedEnabled))
        } catch (_: Exception) {
            app.mutableCall.value = app.callState.value.copy(error = "Camera controls are unavailable. Open the call and retry.")
        }
    }

    // --- room activities ---

    /** Opens the room's music or games ([name] is the tab) while the room still holds. */
    internal fun roomOptionsLambda212(name: String, room: RoomSummary, scope: RoomActionScope): Any? {
        val session = accountSnapshot.session ?: return null
        if (!ownsRoomAction(scope) || app.rooms.state.value.current?.id != room.id) return null
        startActivity(Intent().setClassName(this, "ir.alrelix.mobile.RoomActivitiesActivity").putExtra("actorId", session.userId).putExtra("roomId", room.id).putExtra("tab", name))
        return Unit
    }

    // --- streams in the room ---

    /** The viewer list on show, drawn again as the call's streams change. */
    private var streamViewersUpdate: ConnectedActivityLambda24? = null

    /** Watching a person's screen or camera; on your own screen, who watches it. */
    private fun participantStreamActions(row: LinearLayout, person: Person) {
        val session = accountSnapshot.session ?: return
        val grant = app.mediaGrant.value?.takeIf { it.roomId == roomSnapshot.current?.id } ?: return
        val streams = callSnapshot.streams
        if (person.id == session.userId) {
            if (person.id in streams.screens) row.addView(ui.iconButton("eye", "Who is watching your screen", MUTED, false, ConnectedActivityLambda18(this, person, session, grant)))
            return
        }
        if (person.id in streams.screens) row.addView(ui.iconButton("monitor", "Watch ${person.name}'s screen", BLUE, false, ConnectedActivityLambda16(this, person, session, grant)))
        if (person.id in streams.cameras) row.addView(ui.iconButton("video", "Watch ${person.name}'s camera", BLUE, false, ConnectedActivityLambda17(this, person, session, grant)))
    }

    /** Opens the video screen on one stream of [person], while the session and the call's grant hold. */
    private fun watchStream(person: Person, record: SessionRecord, grant: RoomMediaGrant, source: Track.Source) {
        if (app.account.state.value.session?.token != record.token || !grant.sameSession(app.mediaGrant.value)) return
        app.liveVideo.open()
        app.liveVideo.select("${person.id}:$source")
        startActivity(Intent(this, VideoActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
    }

    private fun streamViewers(sharer: String, record: SessionRecord, grant: RoomMediaGrant) {
        val dialog = Dialog(this)
        val body = ui.column()
        ui.add(body, ui.text("Members of the room and whether they watch your screen.", 14, MUTED, false))
        val viewers = ui.column()
        ui.add(body, viewers)
        val update = ConnectedActivityLambda24(this, sharer, Ref.ObjectRef<Any?>(), viewers, record, grant)
        form(dialog, "Who is watching", body, ConnectedActivityLambda25(this)::invoke) {
            if (streamViewersUpdate === update) streamViewersUpdate = null
            Unit
        }
        streamViewersUpdate = update
        update()
    }

    companion object {
        // Feed, You, profile viewer, groups, calls, room activities
        private val FEED_TABS = listOf("public" to "Public", "friends" to "Friends")
        private const val TEXT = 0xfff2f5fb.toInt()

        /** A new post, written by the account signed in now. */
        @JvmStatic
        fun feedPageLambda126(activity: ConnectedActivity) {
            val session = activity.app.account.state.value.session ?: return
            activity.startActivity(Intent(activity, CreatePostActivity::class.java).putExtra("actorId", session.userId))
        }

        /** Another tab loads its first page; the tab on show loads its next older page. */
        @JvmStatic
        fun feedPageLambda127(activity: ConnectedActivity, value: String) {
            activity.visible?.launch { activity.loadFeedButton(value) }
        }

        /** A post revealed, or images changed: the posts on show are drawn again. */
        @JvmStatic
        fun postControlsLambda109(activity: ConnectedActivity): Any {
            activity.shownFeed = null
            activity.shownProfile = null
            activity.render()
            return Unit
        }

        @JvmStatic
        fun profilePageLambda128(activity: ConnectedActivity) {
            activity.startActivity(Intent(activity, SettingsActivity::class.java))
        }

        /** Message on a friend's profile comes back with the peer, for the same account, and opens the thread. */
        @JvmStatic
        fun `profileViewer$lambda$1`(activity: ConnectedActivity, result: ActivityResult) {
            if (result.resultCode != Activity.RESULT_OK) return
            val data = result.data ?: return
            val session = activity.app.account.state.value.session ?: return
            if (data.getStringExtra("actorId") != session.userId) return
            val peer = runCatching { PublicUser.parse(JSONObject(data.getStringExtra("peer").orEmpty())) }.getOrNull() ?: return
            activity.openThread(peer)
        }

        /** Creates the group unless its dialog is gone or a creation is under way. */
        @JvmStatic
        fun `createGroup$lambda$105`(activity: ConnectedActivity, record: SessionRecord, ref: Ref.ObjectRef<*>, editText: EditText, items: LinkedHashSet<*>) {
            @Suppress("UNCHECKED_CAST") val opened = ref as Ref.ObjectRef<Dialog?>
            @Suppress("UNCHECKED_CAST") val chosen = items as LinkedHashSet<String>
            if (!activity.createGroupValid(record, opened) || activity.app.groups.state.value.creating) return
            activity.app.scope.launch { submitGroup(activity, editText, chosen, record, opened) }
        }

        /** The closed new-group dialog is no longer the one [ref] holds. */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun createGroupLambda106(ref: Ref.ObjectRef<*>): Any {
            (ref as Ref.ObjectRef<Dialog?>).element = null
            return Unit
        }

        /** A friend chosen or dropped; a group holds at most 19 others. */
        @JvmStatic
        fun createGroupFriendsLambda104(selected: LinkedHashSet<*>, checkBox: CheckBox, user: PublicUser, friends: Ref.ObjectRef<*>, activity: ConnectedActivity, nameView: EditText, title: TextView, record: SessionRecord, group: Ref.ObjectRef<*>, buttonView: CompoundButton, isChecked: Boolean) {
            @Suppress("UNCHECKED_CAST") val chosen = selected as LinkedHashSet<String>
            @Suppress("UNCHECKED_CAST") val submit = friends as Ref.ObjectRef<TextView?>
            @Suppress("UNCHECKED_CAST") val opened = group as Ref.ObjectRef<Dialog?>
            if (!activity.createGroupValid(record, opened)) return
            if (isChecked && user.id !in chosen && chosen.size >= 19) {
                checkBox.isChecked = false
                title.text = "A group has at most 20 people."
                return
            }
            if (isChecked) chosen.add(user.id) else chosen.remove(user.id)
            createGroupValidate(submit, activity, nameView, chosen, title, record, opened)
        }

        /** The leave-and-call question holds while its room action and the call to [user] do. */
        @JvmStatic
        fun `startDirectCall$lambda$167`(activity: ConnectedActivity, scope: RoomActionScope, record: SessionRecord, user: PublicUser): Any? =
            activity.ownsRoomAction(scope) && activity.startDirectCallCurrent(record, user)

        @JvmStatic
        fun updateCallLambda151(activity: ConnectedActivity) {
            activity.callActions.request("ir.alrelix.native.MUTE")
        }

        @JvmStatic
        fun updateCallLambda152(activity: ConnectedActivity) {
            activity.callActions.request("ir.alrelix.native.DEAFEN")
        }

        /** The camera of a connected call; turning it on asks for the camera permission first. */
        @JvmStatic
        fun updateCallLambda154(activity: ConnectedActivity) {
            val session = activity.app.account.state.value.session ?: return
            val grant = activity.app.mediaGrant.value ?: return
            val state = activity.app.callState.value
            if (state.status != "connected" || state.captureBusy) return
            val request = ScopedCaptureAction(session.userId, grant.roomId, grant.voiceSessionId, true, state.camera)
            if (!state.camera && activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                activity.pendingCamera = request
                activity.cameraPermission.launch(Manifest.permission.CAMERA)
            } else activity.captureCamera(request)
        }

        /** Takes the direct call's voice session back to this phone. */
        @JvmStatic
        fun updateCallLambda155(activity: ConnectedActivity) {
            val session = activity.app.account.state.value.session ?: return
            val call = activity.app.directCalls.state.value.call?.takeUnless { it.terminal || it.incoming } ?: return
            activity.app.scope.launch { activity.app.directCalls.resume(call.id, session.token) }
        }

        /** Ends or declines the direct call, or asks before leaving the room. */
        @JvmStatic
        fun updateCallLambda156(activity: ConnectedActivity) {
            val session = activity.app.account.state.value.session ?: return
            val call = activity.app.directCalls.state.value.call?.takeUnless { it.terminal }
            if (call != null) {
                activity.app.scope.launch { activity.app.directCalls.finish(call.id, session.token, decline = call.incoming) }
                return
            }
            val scope = activity.roomScope() ?: return
            if (activity.app.rooms.state.value.current != null) activity.leaveDialog(scope)
        }

        @JvmStatic
        fun updateCallLambda157(activity: ConnectedActivity) {
            if (activity.app.mediaGrant.value == null) return
            activity.startActivity(Intent(activity, VideoActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
        }

        @JvmStatic
        fun participantStreamActionsLambda77(activity: ConnectedActivity, person: Person, record: SessionRecord, grant: RoomMediaGrant) {
            activity.watchStream(person, record, grant, Track.Source.SCREEN_SHARE)
        }

        @JvmStatic
        fun participantStreamActionsLambda78(activity: ConnectedActivity, person: Person, record: SessionRecord, grant: RoomMediaGrant) {
            activity.watchStream(person, record, grant, Track.Source.CAMERA)
        }

        @JvmStatic
        fun participantStreamActionsLambda79(activity: ConnectedActivity, person: Person, record: SessionRecord, grant: RoomMediaGrant) {
            if (activity.app.account.state.value.session?.token != record.token || !grant.sameSession(activity.app.mediaGrant.value)) return
            activity.streamViewers(person.id, record, grant)
        }

        /** Lists the room's members by whether they watch the screen of [value]; [ref] holds the audience drawn last. */
        @JvmStatic
        fun streamViewersLambda90(activity: ConnectedActivity, value: String, ref: Ref.ObjectRef<*>, viewers: LinearLayout, record: SessionRecord, grant: RoomMediaGrant): Any {
            if (activity.app.account.state.value.session?.token != record.token || !grant.sameSession(activity.app.mediaGrant.value)) return Unit
            val room = activity.app.rooms.state.value.current ?: return Unit
            val names = room.participants.associate { it.id to it.name }
            val audience = activity.callSnapshot.streams.audience(value, names.keys)
            @Suppress("UNCHECKED_CAST") val shown = ref as Ref.ObjectRef<Any?>
            if (shown.element == audience) return Unit
            shown.element = audience
            viewers.removeAllViews()
            val name = `ConnectedActivity$$ExternalSyntheticLambda122`(names)
            val order = `ConnectedActivity$$ExternalSyntheticLambda123`()
            listOf("Watching" to audience.watching, "Not watching" to audience.notWatching, "Can't tell" to audience.unavailable).forEach { (title, ids) ->
                if (ids.isEmpty()) return@forEach
                activity.ui.section(viewers, title, "")
                ids.sortedBy { order(name(it)) as String }.forEach { id ->
                    val label = name(id) as String
                    activity.ui.add(viewers, activity.ui.commandWithIcon(label, "user", false, `ConnectedActivity$$ExternalSyntheticLambda124`(activity, value, record, grant, id)).apply {
                        contentDescription = "View profile of $label"
                    })
                    activity.ui.gap(viewers, 4)
                }
            }
            if (audience.watching.isEmpty() && audience.notWatching.isEmpty() && audience.unavailable.isEmpty()) {
                activity.ui.add(viewers, activity.ui.text("No one else is in the room.", 14, MUTED, false))
            }
            return Unit
        }

        /** The viewer list holds while a room with voice is on show. */
        @JvmStatic
        fun streamViewersLambda91(activity: ConnectedActivity): Any =
            activity.showRoom && activity.app.rooms.state.value.current != null && activity.app.mediaGrant.value != null

        @JvmStatic
        fun `streamViewers$lambda$90$lambda$85`(map: Map<*, *>, value: String): Any? = map[value] as? String ?: "Participant"

        @JvmStatic
        fun `streamViewers$lambda$90$lambda$86`(value: String): Any? = value.lowercase()

        /** A viewer's profile, while the list of [firstValue]'s screen still belongs to this session and call. */
        @JvmStatic
        fun `streamViewers$lambda$90$lambda$89`(activity: ConnectedActivity, firstValue: String, record: SessionRecord, grant: RoomMediaGrant, secondValue: String) {
            if (activity.app.account.state.value.session?.token != record.token || !grant.sameSession(activity.app.mediaGrant.value)) return
            activity.activeDialog?.dismiss()
            activity.openProfile(secondValue)
        }

        private val DESTINATIONS = arrayOf("rooms", "feed", "messages", "you")
        private val NAVIGATION_LABELS = arrayOf("Rooms", "Feed", "Messages", "You")
        private val NAVIGATION_ICONS = arrayOf("radio", "newspaper", "messages_square", "user_round")
        private val ROOM_FILTERS = listOf("all" to "All", "open" to "Open", "private" to "Locked", "saved" to "Saved", "recent" to "Recent")
        private val MODERATION = mapOf(
            "mute" to ("Mute" to "mic_off"),
            "unmute" to ("Unmute" to "mic"),
            "kick" to ("Remove from room" to "log_out"),
            "grant_dj" to ("Make DJ" to "music"),
            "revoke_dj" to ("Remove DJ" to "music"),
            "transfer_host" to ("Make host" to "shield"),
        )
        private const val MUTED = 0xffa3adc4.toInt()
        private const val BLUE = 0xff7fa8ff.toInt()
        private const val WARNING = 0xffefc681.toInt()

        @JvmStatic
        fun `navigation$lambda$12`(activity: ConnectedActivity, values: Array<String>, index: Int) {
            val value = values.getOrNull(index) ?: return
            // Choosing Rooms again goes back from the room to the directory.
            if (value == "rooms" && activity.destination == "rooms") activity.showRoom = false
            activity.destination = value
            activity.threadId = null
            activity.navigationRevision++
            activity.render()
            activity.app.scope.launch { SelectDestinationTask(activity, value).execute() }
        }

        @JvmStatic
        fun directoryLambda37(activity: ConnectedActivity) {
            activity.app.scope.launch { activity.refreshDirectory() }
        }

        @JvmStatic
        fun directoryLambda38(activity: ConnectedActivity) = activity.createRoom()

        @JvmStatic
        fun directoryLambda40(activity: ConnectedActivity) = activity.joinCodeDialog()

        /** Picks the directory filter: "all", "open", "private", "saved" or "recent". */
        @JvmStatic
        fun directoryLambda42(activity: ConnectedActivity, value: String) {
            activity.roomFilter = value
            activity.updateDirectory()
        }

        /** The typed room password is not kept once the dialog closes. */
        @JvmStatic
        fun `createRoom$lambda$260`(editText: EditText): Any? = editText.text.clear()

        @JvmStatic
        fun `joinCodeDialog$lambda$237`(flag: Ref.BooleanRef, activity: ConnectedActivity, scope: RoomActionScope, firstEditText: EditText, secondEditText: EditText, textView: TextView, value: String) {
            if (flag.element) return
            val code = RoomCode.normalize(firstEditText.text.toString())
            if (!RoomCode.valid(code)) return textView.setText(R.string.room_code_invalid)
            val secret = secondEditText.text.toString()
            if (secret.length > 128) return textView.setText(R.string.room_password_too_long)
            val dialog = activity.activeDialog ?: return
            if (!activity.ownsRoomAction(scope)) return dialog.dismiss()
            // The fields stay disabled until the join is answered.
            flag.element = true
            firstEditText.isEnabled = false
            secondEditText.isEnabled = false
            textView.text = ""
            activity.app.scope.launch { activity.joinCodeSubmit(code, secret, value, dialog, flag, firstEditText, secondEditText, textView) }
        }

        /** The dialog holds while its session does, and its room too unless a join is under way. */
        @JvmStatic
        fun `joinCodeDialog$lambda$238`(value: String, activity: ConnectedActivity, flag: Ref.BooleanRef, scope: RoomActionScope): Any? =
            activity.app.account.state.value.session?.token == value && (flag.element || activity.ownsRoomAction(scope))

        @JvmStatic
        fun `joinCodeDialog$lambda$239`(editText: EditText): Any? = editText.text.clear()

        /** Enters the room, through its password first if it has one. */
        @JvmStatic
        fun `openRoom$lambda$248`(activity: ConnectedActivity, scope: RoomActionScope, summary: RoomSummary) {
            activity.activeDialog?.dismiss()
            if (!activity.ownsRoomAction(scope)) return
            if (summary.password) return activity.passwordRoom(summary, scope)
            activity.app.scope.launch { passwordRoomJoin(activity, scope, summary, "") }
            activity.roomSnapshot = activity.app.rooms.state.value
            activity.showRoom = true
            activity.render()
        }

        @JvmStatic
        fun `openRoom$lambda$249`(activity: ConnectedActivity) {
            activity.activeDialog?.dismiss()
        }

        @JvmStatic
        fun `openRoom$lambda$250`(activity: ConnectedActivity, scope: RoomActionScope): Any? = activity.ownsRoomAction(scope)

        @JvmStatic
        fun passwordRoomLambda252(activity: ConnectedActivity, scope: RoomActionScope, text: EditText, view: TextView, summary: RoomSummary) {
            val secret = text.text.toString()
            if (secret.isEmpty()) return view.setText("Enter the room password.")
            if (secret.length > 128) return view.setText(R.string.room_password_too_long)
            activity.activeDialog?.dismiss()
            activity.app.scope.launch { passwordRoomJoin(activity, scope, summary, secret) }
            activity.roomSnapshot = activity.app.rooms.state.value
            activity.showRoom = true
            activity.render()
        }

        @JvmStatic
        fun passwordRoomLambda253(activity: ConnectedActivity, scope: RoomActionScope): Any? = activity.ownsRoomAction(scope)

        @JvmStatic
        fun passwordRoomLambda254(text: EditText): Any? = text.text.clear()

        /** Back from the room to the directory; the room stays joined. */
        @JvmStatic
        fun roomLambda43(activity: ConnectedActivity) {
            activity.showRoom = false
            activity.render()
        }

        @JvmStatic
        fun roomLambda50(activity: ConnectedActivity, summary: RoomSummary, text: EditText, value: String) {
            val before = text.text.toString()
            if (before.isBlank() || activity.app.rooms.state.value.current?.id != summary.id) return
            val reply = activity.app.draftReplies[value]
            activity.app.scope.launch { sendRoomMessage(activity, before.trim(), reply, value, before, value, text) }
        }

        @JvmStatic
        fun roomLambda51(activity: ConnectedActivity) {
            val room = activity.roomSnapshot.current ?: return
            val scope = activity.roomScope() ?: return
            activity.roomOptions(room, scope)
        }

        /** The message typed so far, which Attachments.send keeps as a room pick's caption but does not send. */
        @JvmStatic
        fun roomLambda52(text: EditText): String? = text.text.toString()

        @JvmStatic
        fun updateRoomReplyLambda190(activity: ConnectedActivity, value: String) {
            activity.app.replyDraft(value, null)
            activity.updateRoomReply()
        }

        @JvmStatic
        fun roomMessageActionsLambda196(activity: ConnectedActivity, scope: RoomActionScope, value: String, message: ChatMessage): Any =
            roomMessageActionsCurrent(activity, scope, value, message)

        @JvmStatic
        fun roomMessageActionsLambda197(activity: ConnectedActivity, message: ChatMessage, scope: RoomActionScope, value: String): Any? {
            val session = activity.accountSnapshot.session ?: return null
            if (!roomMessageActionsCurrent(activity, scope, value, message)) return null
            val room = activity.roomSnapshot.current ?: return null
            activity.app.replyDraft("${session.userId}:${room.id}", message.id)
            activity.updateRoomReply()
            return activity.editor?.requestFocus()
        }

        /** Asks before deleting your attachment. */
        @JvmStatic
        fun roomMessageActionsLambda200(activity: ConnectedActivity, scope: RoomActionScope, value: String, message: ChatMessage): Any? {
            if (!roomMessageActionsCurrent(activity, scope, value, message)) return null
            val dialog = Dialog(activity)
            val body = activity.ui.column()
            activity.ui.add(body, activity.ui.text("Everyone in the room will lose access to it.", 15, MUTED, false))
            activity.ui.gap(body, 20)
            activity.ui.add(body, activity.ui.destructiveCommand("Delete", ConnectedActivityLambda26(activity, scope, value, message)))
            activity.ui.gap(body, 8)
            activity.ui.add(body, activity.ui.command("Keep", false, ConnectedActivityLambda27(activity)))
            return activity.form(dialog, "Delete this attachment?", body, ConnectedActivityLambda43(activity, scope, value, message))
        }

        @JvmStatic
        fun roomMessageActionsLambda200Lambda198(activity: ConnectedActivity, scope: RoomActionScope, value: String, message: ChatMessage) {
            activity.activeDialog?.dismiss()
            if (!roomMessageActionsCurrent(activity, scope, value, message)) return
            activity.app.scope.launch { deleteRoomMessage(activity, scope, message, value) }
        }

        @JvmStatic
        fun roomMessageActionsLambda200Lambda199(activity: ConnectedActivity) {
            activity.activeDialog?.dismiss()
        }

        @JvmStatic
        fun roomMessageActionsLambda202(activity: ConnectedActivity, scope: RoomActionScope, value: String, message: ChatMessage, secondValue: String) {
            activity.activeDialog?.dismiss()
            if (!roomMessageActionsCurrent(activity, scope, value, message)) return
            activity.app.scope.launch { reactRoomMessage(activity, message, secondValue, value) }
        }

        @JvmStatic
        fun sheetActionLambda204(function: Function0<Unit>) = function()

        /** Leave, asked from the room options opened on screen [value]. */
        @JvmStatic
        fun roomOptionsLambda209Lambda208(activity: ConnectedActivity, value: String, scope: RoomActionScope): Any? {
            if (activity.screenKey != value || !activity.ownsRoomAction(scope)) return null
            return activity.leaveDialog(scope)
        }

        /** Invite friends, asked from the room options opened on screen [value]. */
        @JvmStatic
        fun roomOptionsLambda210(activity: ConnectedActivity, summary: RoomSummary, value: String, scope: RoomActionScope): Any? {
            if (activity.screenKey != value || !activity.ownsRoomAction(scope)) return null
            return activity.inviteFriends(summary, scope)
        }

        @JvmStatic
        fun roomOptionsLambda211(activity: ConnectedActivity, scope: RoomActionScope): Any? = activity.ownsRoomAction(scope)

        /** The participant's options hold while the room does and the person is in it. */
        @JvmStatic
        fun `participantOptions$lambda$228`(activity: ConnectedActivity, value: String, scope: RoomActionScope): Any? =
            activity.ownsRoomAction(scope) && activity.app.rooms.state.value.current?.participants?.any { it.id == value } == true

        /** Asks before a moderation action: [secondValue] on [person], labelled [thirdValue], asked as [fourthValue]. */
        @JvmStatic
        fun `participantOptions$lambda$234`(activity: ConnectedActivity, firstValue: String, person: Person, secondValue: String, scope: RoomActionScope, thirdValue: String, fourthValue: String): Any? {
            if (participantOptionsLambda234Lambda233(activity, person.id, secondValue, scope, firstValue) != true) return null
            val dialog = Dialog(activity)
            val body = activity.ui.column()
            // Removing someone or handing over the room cannot be undone from here.
            val command = if (secondValue == "kick" || secondValue == "transfer_host") {
                activity.ui.destructiveCommand(thirdValue, ConnectedActivityLambda22(activity, scope, person.id, secondValue))
            } else {
                activity.ui.command(thirdValue, true, ConnectedActivityLambda33(activity, scope, person.id, secondValue))
            }
            activity.ui.add(body, command)
            activity.ui.gap(body, 8)
            activity.ui.add(body, activity.ui.command("Cancel", false, ConnectedActivityLambda34(activity)))
            return activity.form(dialog, fourthValue, body, ConnectedActivityLambda35(activity, person.id, secondValue, scope, firstValue))
        }

        @JvmStatic
        fun participantOptionsLambda234Lambda229(activity: ConnectedActivity, scope: RoomActionScope, value: String, extra: String) {
            activity.activeDialog?.dismiss()
            activity.app.scope.launch { participantApproveFirst(activity, scope, value, extra) }
        }

        @JvmStatic
        fun participantOptionsLambda234Lambda230(activity: ConnectedActivity, scope: RoomActionScope, value: String, extra: String) {
            activity.activeDialog?.dismiss()
            activity.app.scope.launch { participantApproveSecond(activity, scope, value, extra) }
        }

        @JvmStatic
        fun participantOptionsLambda234Lambda231(activity: ConnectedActivity) {
            activity.activeDialog?.dismiss()
        }

        /** Action [extra] on person [value] holds while session [label], the room and the permission do. */
        @JvmStatic
        fun participantOptionsLambda234Lambda233(activity: ConnectedActivity, value: String, extra: String, scope: RoomActionScope, label: String): Any {
            val session = activity.app.account.state.value.session ?: return false
            val state = activity.app.rooms.state.value
            val room = state.current ?: return false
            val person = room.participants.firstOrNull { it.id == value } ?: return false
            return session.token == label && activity.ownsRoomAction(scope) && extra in state.permissions.actions(session.userId, person, room)
        }

        /** The invite list holds while its room is on show. */
        @JvmStatic
        fun `inviteFriends$lambda$224`(activity: ConnectedActivity): Any? =
            activity.showRoom && activity.app.rooms.state.value.current != null

        /** Invites one friend; [firstSet] holds invites under way, [secondSet] the confirmed ones. */
        @JvmStatic
        fun inviteFriendsRenderFriendsLambda223(firstSet: MutableSet<String>, user: PublicUser, secondSet: MutableSet<String>, activity: ConnectedActivity, scope: RoomActionScope, text: EditText, ref: Ref.ObjectRef<*>, layout: LinearLayout, summary: RoomSummary, view: TextView) {
            if (user.id in firstSet || user.id in secondSet || !activity.inviteFriendsCurrent(scope)) return
            @Suppress("UNCHECKED_CAST") val previousQuery = ref as Ref.ObjectRef<String?>
            firstSet.add(user.id)
            view.text = ""
            activity.renderFriends(secondSet, firstSet, text, previousQuery, layout, scope, summary, view)
            activity.app.scope.launch { activity.inviteFriend(scope, user, firstSet, secondSet, view, text, previousQuery, layout, summary) }
        }

        @JvmStatic
        fun leaveDialogLambda242(activity: ConnectedActivity, scope: RoomActionScope) {
            activity.activeDialog?.dismiss()
            if (!activity.ownsRoomAction(scope)) return
            activity.app.rooms.leave()
            activity.showRoom = false
            activity.render()
        }

        @JvmStatic
        fun leaveDialogLambda243(activity: ConnectedActivity) {
            activity.activeDialog?.dismiss()
        }

        @JvmStatic
        fun leaveDialogLambda244(activity: ConnectedActivity, scope: RoomActionScope): Any? = activity.ownsRoomAction(scope)

        /** The sign-out dialog holds while its session does. */
        @JvmStatic
        fun signOutDialogLambda247(activity: ConnectedActivity, value: String): Any? =
            activity.app.account.state.value.session?.token == value

        /** A dialog with no state of its own stays valid. */
        @JvmStatic
        fun formLambda261(): Any? = true

        /** A dialog needs nothing done when it closes. */
        @JvmStatic
        fun formLambda262(): Any? = Unit

        @JvmStatic
        fun `form$lambda$266`(dialog: Dialog) {
            dialog.dismiss()
        }

        /** A closed dialog stops being the one on show, then its own closing work runs. */
        @JvmStatic
        fun formLambda267(callback: Function0<Any?>, activity: ConnectedActivity, dialog: Dialog, dialogInterface: DialogInterface) {
            if (activity.activeDialog === dialog) {
                activity.activeDialog = null
                activity.activeDialogValid = null
            }
            callback()
        }

        @JvmStatic
        fun loginLambda22(username: EditText, password: EditText, activity: ConnectedActivity) {
            val name = username.text.toString()
            val secret = password.text.toString()
            // The password is not kept in the field once it is sent.
            password.text.clear()
            activity.app.scope.launch { activity.submitLogin(name, secret) }
        }

        @JvmStatic
        fun loginLambda23(activity: ConnectedActivity) {
            activity.startActivity(Intent(activity, AuthActivity::class.java).putExtra("mode", "register"))
        }

        @JvmStatic
        fun loginLambda24(activity: ConnectedActivity) {
            activity.startActivity(Intent(activity, AuthActivity::class.java).putExtra("mode", "recover"))
        }

        /** Next on the username moves to the password. */
        @JvmStatic
        fun loginLambda25(password: EditText, textView: TextView, actionId: Int, event: KeyEvent?): Boolean {
            if (actionId != EditorInfo.IME_ACTION_NEXT) return false
            password.requestFocus()
            return true
        }

        /** Done on the password signs in. */
        @JvmStatic
        fun loginLambda26(status: TextView, textView: TextView, actionId: Int, event: KeyEvent?): Boolean {
            if (actionId != EditorInfo.IME_ACTION_DONE || !status.isEnabled) return false
            status.performClick()
            return true
        }

        @JvmStatic
        fun challengeLambda27(text: EditText, activity: ConnectedActivity) {
            activity.app.scope.launch { activity.verifyChallengeCode(text) }
        }

        @JvmStatic
        fun challengeLambda29(activity: ConnectedActivity) {
            activity.app.scope.launch { activity.resendLogin() }
        }

        @JvmStatic
        fun challengeLambda31(activity: ConnectedActivity) {
            activity.app.scope.launch { activity.logout() }
        }

        @JvmStatic
        fun `emailRequired$lambda$34`(activity: ConnectedActivity) {
            activity.app.scope.launch { activity.validateEmail() }
        }

        @JvmStatic
        fun `emailRequired$lambda$35`(activity: ConnectedActivity) {
            activity.app.scope.launch { activity.logoutEmail() }
        }

        @JvmStatic
        fun `emailRequired$lambda$36`(activity: ConnectedActivity) {
            activity.startActivity(Intent(activity, AccountSettingsActivity::class.java).putExtra("emailOnly", true))
        }

        @JvmStatic
        fun signOutDialogLambda245(activity: ConnectedActivity, value: String) {
            activity.activeDialog?.dismiss()
            activity.app.scope.launch { SignOutTask(activity, value).execute() }
        }

        @JvmStatic
        fun signOutDialogLambda246(activity: ConnectedActivity) {
            activity.activeDialog?.dismiss()
        }

        /** Pads the screen clear of the system bars and the keyboard. */
        @JvmStatic
        fun onCreateLambda5(activity: ConnectedActivity, view: View, insets: WindowInsets): WindowInsets {
            val bars = insets.getInsets(WindowInsets.Type.systemBars())
            val keyboard = insets.getInsets(WindowInsets.Type.ime())
            view.setPadding(bars.left, bars.top, bars.right, maxOf(bars.bottom, keyboard.bottom))
            return insets
        }

        // Messages: conversation list, thread, message notices

        /** Whether a voice message's scope is still the thread on show. */
        @JvmStatic
        internal fun onCreateLambda2(activity: ConnectedActivity, scope: AttachmentScope): Boolean =
            activity.started && scope.kind == "dm" && activity.screenKey == "thread:${scope.context}" &&
                activity.app.social.state.value.peer?.id == scope.context

        @JvmStatic
        fun `messagesPage$lambda$92`(activity: ConnectedActivity) {
            activity.app.scope.launch { activity.refreshMessagesPage() }
        }

        @JvmStatic
        fun `messagesPage$lambda$94`(activity: ConnectedActivity) = activity.friendPicker()

        @JvmStatic
        fun `messagesPage$lambda$95`(activity: ConnectedActivity) = activity.createGroup()

        @JvmStatic
        fun `updateSocial$lambda$142`(activity: ConnectedActivity, group: MessageGroup) = activity.openGroup(group.id)

        @JvmStatic
        fun `updateSocial$lambda$144`(activity: ConnectedActivity, row: ConversationRow) = activity.openThread(row.user)

        @JvmStatic
        fun `updateSocial$lambda$146`(activity: ConnectedActivity, user: PublicUser) = activity.openThread(user)

        /** Writes to [user], if the picker's session [record] is still signed in. */
        @JvmStatic
        fun `friendPicker$lambda$97`(activity: ConnectedActivity, record: SessionRecord, user: PublicUser) {
            activity.activeDialog?.dismiss()
            if (activity.app.account.state.value.session?.token == record.token) activity.openThread(user)
        }

        @JvmStatic
        fun `friendPicker$lambda$98`(activity: ConnectedActivity, record: SessionRecord): Any? =
            activity.app.account.state.value.session?.token == record.token

        /** Back from the thread to the conversation list. */
        @JvmStatic
        fun threadPageLambda111(activity: ConnectedActivity) = activity.closeThread()

        @JvmStatic
        fun threadPageLambda113(activity: ConnectedActivity) {
            activity.app.scope.launch { OlderMessagesTask(activity).execute() }
        }

        /** Marks the thread read a moment after its newest message comes into view. */
        @JvmStatic
        fun threadPageLambda115(activity: ConnectedActivity): Any? {
            val token = activity.accountSnapshot.session?.token ?: return null
            val peer = activity.threadId ?: return null
            activity.readJob?.cancel()
            activity.readJob = activity.app.scope.launch { scheduleRead(activity, token, peer) }
            return activity.readJob
        }

        /** Sends the typed message, as a reply when one is chosen; draft [value] keeps it until confirmed. */
        /** A voice call to the peer of the open thread. */
        @JvmStatic
        fun threadPageLambda117(activity: ConnectedActivity) {
            val peer = activity.app.social.state.value.peer?.takeIf { it.id == activity.threadId } ?: return
            activity.startDirectCall(peer, false)
        }

        @JvmStatic
        fun threadPageLambda121(activity: ConnectedActivity, text: EditText, value: String) {
            val before = text.text.toString()
            if (before.isBlank() || activity.app.social.state.value.peer?.id != activity.threadId) return
            val reply = activity.app.draftReplies[value]
            activity.app.scope.launch { SubmitReplyTask(activity, before.trim(), reply, value, before, text).execute() }
        }

        /** The caption sent with an attachment: the message typed so far. */
        @JvmStatic
        fun threadPageLambda122(text: EditText): String? = text.text.toString()

        /** The message an attachment replies to. */
        @JvmStatic
        fun threadPageLambda123(activity: ConnectedActivity, value: String): String? = activity.app.draftReplies[value]

        @JvmStatic
        fun updateReplyBarLambda172(activity: ConnectedActivity, value: String) {
            activity.app.replyDraft(value, null)
            activity.updateReplyBar()
        }

        /** A message action runs only while its message, thread and session still hold. */
        @JvmStatic
        fun `messageActions$action$lambda$177`(activity: ConnectedActivity, callback: Function0<*>, record: SessionRecord, value: String, message: DirectMessage) {
            activity.activeDialog?.dismiss()
            if (activity.messageActionsCurrent(record, value, message)) callback()
        }

        @JvmStatic
        fun `messageActions$lambda$179`(activity: ConnectedActivity, message: DirectMessage): Any? {
            activity.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("Message", message.text))
            return Toast.makeText(activity, "Copied", Toast.LENGTH_SHORT).show()
        }

        /** Asks before deleting your message. */
        @JvmStatic
        fun `messageActions$lambda$182`(activity: ConnectedActivity, record: SessionRecord, value: String, message: DirectMessage): Any? {
            val dialog = Dialog(activity)
            val body = activity.ui.column()
            activity.ui.add(body, activity.ui.text("It is removed from the conversation for both of you.", 15, MUTED, false))
            activity.ui.gap(body, 20)
            activity.ui.add(body, activity.ui.destructiveCommand("Delete", MessageActionsLambda182Lambda180(activity, record, value, message)))
            activity.ui.gap(body, 8)
            activity.ui.add(body, activity.ui.command("Keep", false, MessageActionsLambda182Lambda181(activity)))
            return activity.form(dialog, "Delete this message?", body, activity.messageActionCheck(record, value, message))
        }
    }
}

/**
 * Whether a room message's actions still apply: the action's room and voice session, the
 * conversation and the message are all still there.
 */
// Feed, You, profile viewer, groups, calls, room activities: the new-group dialog's helpers

/** Counts the chosen friends and lets the group be created once its name and members fit. */
internal fun createGroupValidate(submit: Ref.ObjectRef<TextView?>, activity: ConnectedActivity, name: EditText, chosen: LinkedHashSet<String>, count: TextView, actor: SessionRecord, opened: Ref.ObjectRef<Dialog?>) {
    if (!activity.createGroupValid(actor, opened)) return
    count.text = when (chosen.size) {
        0 -> "Choose 2 to 19 friends"
        1 -> "1 friend chosen; choose at least 2"
        else -> "${chosen.size} friends chosen"
    }
    submit.element?.isEnabled = name.text.toString().trim().length in 1..60 && chosen.size in 2..19 && !activity.app.groups.state.value.creating
}

/** Lists the friends matching the query, each with a box that keeps its choice across searches. */
internal fun createGroupFriends(people: LinearLayout, query: EditText, activity: ConnectedActivity, chosen: LinkedHashSet<String>, submit: Ref.ObjectRef<TextView?>, name: EditText, count: TextView, actor: SessionRecord, opened: Ref.ObjectRef<Dialog?>) {
    if (!activity.createGroupValid(actor, opened)) return
    val ui = activity.ui
    val needle = query.text.toString().trim()
    people.removeAllViews()
    val friends = activity.app.social.state.value.friends
    val shown = friends.filter { needle.isEmpty() || it.name.contains(needle, true) || it.username.contains(needle, true) }
    if (shown.isEmpty()) ui.add(people, ui.text(if (friends.isEmpty()) "Add friends to start a group." else "No friends match.", 15, 0xffa3adc4.toInt(), false))
    shown.forEach { user ->
        val box = CheckBox(activity).apply {
            text = user.name
            setTextColor(0xfff2f5fb.toInt())
            textSize = 15f
            minHeight = ui.dp(48f)
            isChecked = user.id in chosen
        }
        box.setOnCheckedChangeListener(ConnectedActivityLambda3(chosen, box, user, submit, activity, name, count, actor, opened))
        ui.add(people, box)
    }
    createGroupValidate(submit, activity, name, chosen, count, actor, opened)
}

internal fun roomMessageActionsCurrent(activity: ConnectedActivity, boundary: RoomActionScope, epoch: String, message: ChatMessage): Boolean =
    activity.ownsRoomAction(boundary) && activity.app.rooms.conversationEpoch == epoch &&
        activity.app.rooms.state.value.messages.any { it.id == message.id }

// The start collectors: one per shared state the screen renders from.
internal suspend fun collectSection1(activity: ConnectedActivity) = activity.collectAccountState()

internal suspend fun collectSection2(activity: ConnectedActivity) = activity.collectSocialState()

internal suspend fun collectSection3(activity: ConnectedActivity) = activity.collectRoomState()

internal suspend fun collectSection4(activity: ConnectedActivity) = activity.collectGroupState()

internal suspend fun collectSection5(activity: ConnectedActivity) = activity.collectPostState()

internal suspend fun collectSection6(activity: ConnectedActivity) = activity.collectCallState()
