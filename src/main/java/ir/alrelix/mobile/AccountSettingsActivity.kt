/*
 * Runs the account settings screen, which rebuilds its whole view tree from a page name and the
 * latest security snapshot whenever a cache key changes, and otherwise only refreshes button
 * states and feedback text. The screen is tied to one signed-in user. The owner id and a
 * fingerprint from notificationOwner are captured at creation, and render, every command and every
 * confirmation recheck them through ownsAccount, finishing the activity if the session no longer
 * matches. While started, a coroutine scope collects app-wide state flows and ticks once a second;
 * each source either forces a rebuild or calls update. Account actions are launched on the
 * application scope through action objects, so they keep running after this screen stops.
 */
package ir.alrelix.mobile

import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import ir.alrelix.mobile.call.CallActionController
import ir.alrelix.mobile.data.SecuritySnapshot
import ir.alrelix.mobile.notifications.BackgroundNoticePhase
import ir.alrelix.mobile.notifications.notificationOwner
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Shows four pages: security, profile, devices and alerts. With emailOnly set, it shows only the
 * recovery-email part of the security page, without tabs, call dock or password section.
 */
class AccountSettingsActivity : LiveVideoHostActivity() {
    private lateinit var ui: DesignSystem
    private lateinit var root: LinearLayout
    private lateinit var body: LinearLayout
    lateinit var profileImages: ProfileMediaEditor
    private lateinit var callActions: CallActionController
    /**
     * onCreate narrows this to one of the four page names and falls back to security.
     */
    var page = "security"
    private var ownerFingerprint: String? = null
    /**
     * Cache key of the last full render. Setting it to an empty string makes the next render call
     * rebuild every view instead of only calling update.
     */
    var key = ""
    /**
     * Replaced by the security state collector on every emission, before render runs.
     */
    var state = SecuritySnapshot()
    var emailOnly = false
    /**
     * Set just before asking for POST_NOTIFICATIONS from the background toggle, so the permission
     * callback knows whether to turn background notifications on; it is kept across recreation in
     * the saved state.
     */
    private var pendingBackgroundEnable = false
    /**
     * Runs after the system permission prompt. The pending flag is read and cleared first, so a
     * grant from the plain Enable notifications button does not also enable background
     * notifications. The alerts page is rebuilt either way so it shows the new permission state.
     */
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val enable = pendingBackgroundEnable
        pendingBackgroundEnable = false
        if (granted && enable && ownsAccount()) {
            app.backgroundNotifications.enable(this)
        }
        if (ownsAccount() && page == "alerts") {
            key = ""
            render()
        }
        // Runs whether or not the session still matches, so the app-wide call notice state follows
        // the permission answer.
        app.callNotices.refresh()
    }
    val app: NativeApplication get() = application as NativeApplication
    /**
     * Scope that lives from onStart to onStop; cancelling it stops every collector and the
     * one-second ticker together.
     */
    private var visible: CoroutineScope? = null
    private var callDock: SettingsCallDock? = null
    /**
     * The view references from here down belong to the current render; render resets or replaces
     * them, and update skips any that are null.
     */
    private var feedback: TextView? = null
    private var resend: TextView? = null
    private var verify: TextView? = null
    private var usernameInput: EditText? = null
    private var usernameAvailability: TextView? = null
    private var profileName: EditText? = null
    private var profileBio: EditText? = null
    var code: EditText? = null
    var email: EditText? = null
    /**
     * Every command button from the current render, enabled or disabled as a group by update.
     */
    private val buttons = mutableListOf<View>()
    private var dialog: Dialog? = null
    /**
     * User id this screen was opened for; ownsAccount compares the live session against it.
     */
    private var owner: String? = null
    /**
     * Challenge id last seen by update, used to clear the code box when a different challenge
     * arrives.
     */
    private var challengeId: String? = null
    /**
     * Unsaved profile field text, kept across rebuilds and recreation so server values do not
     * overwrite edits.
     */
    private var profileDraft: Bundle? = null
    var pageScroll: ScrollView? = null
    /**
     * Scroll offset from saved state; only the first render after creation uses it, then it is
     * cleared.
     */
    private var restoredScroll: Int? = null
    /**
     * Page that pendingScroll belongs to, so switching tabs starts the new page at the top.
     */
    private var scrollPage: String? = null
    /**
     * Last known scroll offset of the current page, used when the scroll view is not laid out yet.
     */
    private var pendingScroll = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = DesignSystem(this)
        emailOnly = intent.getBooleanExtra("emailOnly", false)
        // Saved state wins over the launching intent, so a recreated activity returns to the tab
        // the user had open.
        val saved = savedInstanceState?.getString("page") ?: intent.getStringExtra("page")
        page = saved?.takeIf { it in setOf("security", "profile", "devices", "alerts") } ?: "security"
        restoredScroll = savedInstanceState?.getInt("scrollY")
        // Order of sources is saved state, then the intent's background user, then the current
        // session, so a recreated activity keeps checking against the same user it opened for.
        owner = savedInstanceState?.getString("owner") ?: intent.getStringExtra("backgroundUser") ?: app.account.state.value.session?.userId
        ownerFingerprint = savedInstanceState?.getString("ownerFingerprint")
            ?: intent.getStringExtra("backgroundOwner")
            ?: app.account.state.value.session?.let(::notificationOwner)
        pendingBackgroundEnable = savedInstanceState?.getBoolean("pendingBackgroundEnable") ?: false
        // Stops before the editors are created when the session belongs to someone else or no one;
        // onStart, onStop and onDestroy guard against the uninitialised lateinit fields.
        if (!ownsAccount()) return finish()
        profileDraft = savedInstanceState?.getBundle("profileDraft")
        callActions = CallActionController(this)
        profileImages = ProfileMediaEditor(this, ui, app, OwnsAccountCheck(this))
        // Keeps screenshots and the recent-apps preview from showing account details.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        root = ui.column().apply { setBackgroundColor(-16315886) }
        setContentView(root)
        // From API 30 the content draws edge to edge, and the root is padded by the system bars.
        // The bottom padding is the larger of the navigation bar and the keyboard, so a 48 px bar
        // and a 900 px keyboard give 900 px.
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(false)
            root.setOnApplyWindowInsetsListener { view, insets ->
                val bars = insets.getInsets(WindowInsets.Type.systemBars())
                val keyboard = insets.getInsets(WindowInsets.Type.ime())
                view.setPadding(bars.left, bars.top, bars.right, maxOf(bars.bottom, keyboard.bottom))
                insets
            }
        }
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // The full security snapshot is loaded only outside email-only mode, and on the
        // application scope so the load finishes even if the screen closes.
        if (!emailOnly) app.scope.launch { app.security.load() }
    }

    override fun onStart() {
        super.onStart()
        // Checked again because the session can change while the activity is stopped.
        if (isFinishing || !ownsAccount()) return finish()
        // Main.immediate keeps every collector on the main thread for view work. SupervisorJob
        // stops one failing collector from cancelling the others.
        visible = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate).also { scope ->
            scope.launch { app.security.state.collect { current -> state = current; render() } }
            scope.launch {
                // Profile media changes force a rebuild only while the profile page is shown.
                app.profileMedia.state.collect { current ->
                    if (page != "profile") return@collect
                    key = ""
                    render()
                }
            }
            scope.launch { app.account.state.collect(AccountSnapshotCollector(this@AccountSettingsActivity)) }
            // The call dock is refreshed in place from call and media state, without rebuilding
            // the page.
            scope.launch { app.callState.collect { updateCallDock() } }
            scope.launch { app.mediaGrant.collect { updateCallDock() } }
            scope.launch {
                // This collector and the three after it force a full rebuild of the alerts page
                // when their source changes; other pages ignore them.
                app.callAlerts.revision.collect {
                    if (ownsAccount() && page == "alerts") {
                        key = ""
                        render()
                    }
                }
            }
            scope.launch {
                app.accountSync.state.collect {
                    if (ownsAccount() && page == "alerts") {
                        key = ""
                        render()
                    }
                }
            }
            scope.launch {
                app.backgroundNotifications.state.collect {
                    if (ownsAccount() && page == "alerts") {
                        key = ""
                        render()
                    }
                }
            }
            scope.launch {
                app.rooms.state.collect {
                    if (ownsAccount() && page == "alerts") {
                        key = ""
                        render()
                    }
                }
            }
            // Once-a-second tick that calls update so the resend countdown, code expiry and
            // username cooldown text stay current without a rebuild.
            scope.launch {
                while (isActive) {
                    delay(1_000L)
                    update()
                }
            }
        }
    }

    /**
     * Everything started in onStart is torn down here; the next onStart builds a new scope and new
     * collectors.
     */
    override fun onStop() {
        visible?.cancel()
        visible = null
        dialog?.dismiss()
        if (::profileImages.isInitialized) profileImages.stop()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds the alerts page on return, because it reads the notification permission and the
        // call notice state directly rather than from a flow. The ui check covers an activity that
        // finished early in onCreate.
        if (::ui.isInitialized && ownsAccount() && page == "alerts") {
            key = ""
            render()
        }
    }

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        // Captures the current field text into the draft before it is written out.
        rememberProfile()
        out.putString("page", page)
        out.putString("owner", owner)
        out.putString("ownerFingerprint", ownerFingerprint)
        out.putBoolean("pendingBackgroundEnable", pendingBackgroundEnable)
        out.putBundle("profileDraft", profileDraft)
        // Prefers the live scroll offset, and falls back to pendingScroll when the view has not
        // been laid out.
        out.putInt("scrollY", pageScroll?.takeIf { it.isLaidOut }?.scrollY ?: pendingScroll)
    }

    override fun onDestroy() {
        dialog?.dismiss()
        if (::profileImages.isInitialized) {
            profileImages.stop()
            profileImages.detach()
            // Clears profile media only on a real finish by the same user, so a configuration
            // change keeps in-progress media.
            if (isFinishing && ownsAccount()) app.profileMedia.clear()
        }
        super.onDestroy()
    }

    fun render() {
        // Any session change seen during a render closes the dialog and the screen instead of
        // drawing another user's data.
        if (!ownsAccount()) {
            dialog?.dismiss()
            return finish()
        }
        // For a loaded, unverified account with no challenge on the security page, the key is
        // "security:true:false:false". On devices the device list's text is appended after a
        // colon, and on alerts the realtime connection flag is appended, as in ":true". Because
        // the if-else expressions chain, the alerts suffix sits inside the devices branch's else,
        // so each page gets at most one suffix.
        val nextKey = page + ":" + (state.account != null) + ":" + (state.challenge != null) + ":" +
            (state.account?.optBoolean("emailVerified") == true) +
            if (page == "devices") ":" + state.devices else "" +
            if (page == "alerts") ":" + app.rooms.state.value.connected else ""
        // With an unchanged key, the existing views and whatever is typed into them stay as they
        // are; only states and text are refreshed.
        if (key == nextKey) {
            update()
            return
        }
        key = nextKey
        // Rebuilding the same page keeps its current offset. The first render after recreation
        // uses the restored offset once, and any other page change starts at 0.
        val savedScroll =
            if (scrollPage == page) pageScroll?.takeIf { it.isLaidOut }?.scrollY ?: pendingScroll
            else restoredScroll ?: 0
        restoredScroll = null
        scrollPage = page
        pendingScroll = savedScroll
        // The draft must be taken before the old fields are removed, or edits would be lost on
        // rebuild.
        rememberProfile()
        // The media editor is detached from the old body before it is discarded; profile()
        // attaches it to the new one.
        profileImages.detach()
        root.removeAllViews()
        // Old view references are dropped so update does not act on views that are no longer
        // shown.
        callDock = null
        buttons.clear()
        resend = null
        verify = null
        code = null
        usernameInput = null
        usernameAvailability = null
        profileName = null
        profileBio = null

        ui.add(
            root,
            ui.row().apply {
                setPaddingRelative(ui.dp(8f), ui.dp(8f), ui.dp(16f), ui.dp(8f))
                // Back simply finishes the activity; the refresh button reloads the security
                // snapshot, which triggers a render through the collector.
                addView(ui.iconButton("arrow_left", "Back to Zand", -854533, false) { finish() })
                addView(
                    ui.text(
                        if (emailOnly) "Verify email" else "Account settings",
                        19,
                        -854533,
                        true
                    ),
                    ui.weight()
                )
                addView(
                    ui.iconButton("refresh_cw", "Refresh account", -6050364, false) {
                        app.scope.launch { app.security.load() }
                    }
                )
            }
        )
        if (!emailOnly) {
            tabs()
        }

        val scroll = ScrollView(this).apply { isFillViewport = true }
        val centered = FrameLayout(this)
        body = ui.column().apply {
            setPaddingRelative(ui.dp(16f), ui.dp(8f), ui.dp(16f), ui.dp(20f))
        }
        centered.addView(body, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER_HORIZONTAL))
        // Caps the body width at ui.dp(720f) and reassigns layout params only when the width
        // changes, so the listener does not keep requesting layout. If the cap is 1440 px, a 1080
        // px frame keeps 1080 and a 2000 px frame gets 1440.
        centered.addOnLayoutChangeListener { _, left, _, right, _, _, _, _, _ ->
            val width = minOf(right - left, ui.dp(720f))
            if (body.layoutParams.width != width) {
                body.layoutParams = body.layoutParams.apply { this.width = width }
            }
        }
        scroll.addView(centered)
        root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))

        // Polite live region so screen readers announce new feedback without interrupting.
        feedback = ui.text("", 14, -32624, false).apply {
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        ui.add(body, feedback!!)
        ui.gap(body, 12)
        pageScroll = scroll
        // Only the current scroll view records offsets; a view from an earlier render is ignored.
        scroll.setOnScrollChangeListener { _, _, currentY, _, _ ->
            if (pageScroll === scroll) pendingScroll = currentY
        }
        // One-shot listener that removes itself on the first layout.
        scroll.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                // Restores the remembered position once the page has been laid out.
                scroll.removeOnLayoutChangeListener(this)
                // Skipped if a later render has already replaced the scroll view.
                if (pageScroll === scroll) scroll.scrollTo(0, savedScroll)
            }
        })
        if (!emailOnly) {
            ui.add(body, ui.commandWithIcon("Voice & audio", "headphones", false) {
                startActivity(Intent(this, AudioSettingsActivity::class.java))
            })
            ui.gap(body, 16)
            // The dock is added to the root below the scrolling area, so it stays visible while
            // the page scrolls.
            callDock = SettingsCallDock(ui, callActions) { finish() }
            ui.add(root, callDock!!.view)
            updateCallDock()
        }

        // Without account data, the non-alerts pages show only a status line and Retry; the alerts
        // page does not read the account snapshot.
        if (!emailOnly && state.account == null && page != "alerts") {
            ui.add(body, ui.text(if (state.loading) "Loading account" else "Account details unavailable", 16, -6050364, false))
            ui.gap(body, 16)
            command("Retry") { app.scope.launch { app.security.load() } }
            update()
            return
        }

        if (!emailOnly) {
            ui.add(body, ui.text(
                when (page) {
                    "profile" -> "Profile"
                    "devices" -> "Devices"
                    "alerts" -> "Notifications"
                    else -> "Security"
                },
                20,
                -854533,
                true
            ))
            ui.gap(body, 4)
        }
        when (page) {
            "profile" -> profile()
            "devices" -> devices()
            "alerts" -> alerts()
            else -> security()
        }
        // Sets button states and feedback for the freshly built views.
        update()
    }

    fun updateCallDock() {
        // No-op when there is no dock, as in email-only mode or before the first render.
        callDock?.update(app.callState.value, app.mediaGrant.value)
    }

    /**
     * Both the user id and the notification fingerprint must match; with no session this is always
     * false.
     */
    fun ownsAccount(): Boolean {
        val session = app.account.state.value.session
        return session != null && session.userId == owner && notificationOwner(session) == ownerFingerprint
    }

    private fun tabs() {
        val scroll = HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
            isFillViewport = true
            setPaddingRelative(ui.dp(8f), 0, ui.dp(8f), 0)
        }
        val row = ui.row()
        var selectedTab: View? = null
        // Each entry is label, page id and icon; the alerts tab uses a longer accessibility label.
        listOf(
            Triple("Profile", "profile", "user_round"),
            Triple("Security", "security", "shield_check"),
            Triple("Devices", "devices", "monitor"),
            Triple("Alerts", "alerts", "bell")
        ).forEach { (label, id, icon) ->
            val item = ui.navigationItem(
                label,
                icon,
                if (id == "alerts") "Notifications" else label,
                page == id
            ) {
                // Selecting a tab switches the page and empties the key so the new page is fully
                // built.
                page = id
                key = ""
                render()
            }
            if (page == id) selectedTab = item
            row.addView(
                item,
                ui.params(
                    DesignSystem.settingsTabWidth(resources.configuration.fontScale),
                    DesignSystem.navigationHeight(resources.configuration.fontScale)
                )
            )
        }
        scroll.addView(row)
        var measuredWidth = 0
        // Tab widths are recalculated only when the visible width changes. Each tab gets the
        // larger of a quarter of the width and the minimum tab width: with 1000 px visible and a
        // 200 px minimum each tab is 250; with 600 px each stays 200 and the row scrolls.
        scroll.addOnLayoutChangeListener { _, left, _, right, _, _, _, _, _ ->
            val visibleWidth = right - left - scroll.paddingLeft - scroll.paddingRight
            if (visibleWidth != measuredWidth) {
                measuredWidth = visibleWidth
                val childWidth = maxOf(
                    visibleWidth / 4,
                    ui.dp(DesignSystem.settingsTabWidth(resources.configuration.fontScale).toFloat())
                )
                for (index in 0 until row.childCount) {
                    val child = row.getChildAt(index)
                    child.layoutParams = child.layoutParams.apply { width = childWidth }
                }
                // Posted so the selected tab is scrolled into view after the new widths are laid
                // out.
                scroll.post {
                    selectedTab?.let { it.requestRectangleOnScreen(Rect(0, 0, it.width, it.height), true) }
                }
            }
        }
        ui.add(root, scroll)
        ui.divider(root)
    }

    private fun profile() {
        val account = state.account!!
        profileImages.attach(body)
        ui.section(body, "Identity", "")
        // Draft text wins over the server value, so edits survive rebuilds caused by media or
        // security updates.
        val name = input(
            "Display name",
            profileDraft?.getString("name") ?: account.optString("nickname"),
            inputType = InputType.TYPE_CLASS_TEXT
        )
        profileName = name
        val username = input(
            "Username",
            profileDraft?.getString("username") ?: account.optString("username"),
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        ).apply {
            // Same 32-character limit that rememberProfile applies to the draft.
            filters = arrayOf(InputFilter.LengthFilter(32))
        }
        usernameInput = username
        usernameAvailability = ui.text("", 13, -6050364, false).also { ui.add(body, it) }
        ui.gap(body, 12)
        val bio = input(
            "About me",
            profileDraft?.getString("bio") ?: account.optString("bio").takeIf { it != "null" }.orEmpty(),
            multiline = true
        )
        profileBio = bio
        command("Save profile") {
            // Saving is ignored while any profile media operation is busy.
            if (app.profileMedia.state.value.busy.isEmpty()) {
                app.scope.launch(block = ProfileSaveAction(this, username, name, bio))
            }
        }
    }

    private fun rememberProfile() {
        val name = profileName
        val username = usernameInput
        val bio = profileBio
        // Only runs when all three profile fields exist, which means the profile page was built,
        // and the session still matches. Values are cut to 128, 32 and 800 characters.
        if (name != null && username != null && bio != null && ownsAccount()) {
            profileDraft = Bundle().apply {
                putString("name", name.text.toString().take(128))
                putString("username", username.text.toString().take(32))
                putString("bio", bio.text.toString().take(800))
            }
        }
    }

    private fun security() {
        ui.section(body, "Recovery email", "")
        val account = state.account
        // Three states: a verified address is read-only, no challenge shows the address form, and
        // an open challenge shows code entry.
        if (account?.optBoolean("emailVerified") == true) {
            ui.add(body, ui.text(account.optString("email"), 16, -854533, true))
            ui.gap(body, 8)
            ui.add(body, ui.text("Verified. Email replacement requires Support.", 14, -6050364, false))
        } else if (state.challenge == null) {
            if (!emailOnly) {
                ui.add(body, ui.text("Not verified. Email recovery is unavailable until an address is verified.", 14, -1063295, false))
                ui.gap(body, 16)
            }
            // Prefills the stored address, treating the JSON-null text as empty, and limits input
            // to 254 characters.
            email = input("Email address", account?.optString("email")?.takeIf { it != "null" }.orEmpty(), inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS).apply {
                filters = arrayOf(InputFilter.LengthFilter(254))
            }
            command("Send verification code") { app.scope.launch(block = RequestEmailAction(this)) }
        } else {
            val challenge = state.challenge!!
            ui.add(body, ui.text(challenge.address, 15, -854533, true))
            ui.gap(body, 20)
            code = input("Email verification code", inputType = InputType.TYPE_CLASS_NUMBER).apply {
                // The code is not saved in the view state, so it is not restored after recreation;
                // update also clears it when the challenge changes.
                isSaveEnabled = false
                filters = arrayOf(InputFilter.LengthFilter(6))
            }
            verify = command("Verify email") { app.scope.launch(block = VerifyEmailAction(this)) }
            ui.gap(body, 12)
            // update rewrites this button's label and enabled state every second from the resend
            // countdown.
            resend = command("Resend code", primary = false) { app.scope.launch { requestEmailVerification() } }
            ui.gap(body, 12)
            command("Change address", primary = false) { app.security.changeEmailDraft() }
        }
        // Email-only mode ends after the email block, before the password section.
        if (emailOnly) return

        ui.gap(body, 28)
        ui.divider(body)
        ui.section(body, "Password", "")
        val current = password("Current password")
        val next = password("New password")
        val repeat = password("Confirm new password")
        // The three fields are read only after the user confirms, so the values sent are the ones
        // shown when Confirm is pressed.
        command("Change password") {
            confirm("Change password", "Other devices will be signed out. This device stays signed in.") {
                app.scope.launch { submitPasswordChange(current, next, repeat) }
            }
        }
    }

    private fun devices() {
        ui.section(body, "Signed-in devices", "")
        state.devices.forEach { device ->
            val row = ui.row().apply { setPaddingRelative(0, ui.dp(10f), 0, ui.dp(10f)) }
            row.addView(
                ui.icon(if (device.label == "Zand for Android") "smartphone" else "monitor", 20, -6050364),
                ui.params(32, 32)
            )
            row.addView(
                ui.labels(
                    device.label,
                    (if (device.current) "This device" else "Last active " + date(device.lastSeen))
                ),
                ui.weight()
            )
            // The current device has no per-row sign-out; it uses the sign-out button at the
            // bottom. Row buttons are added to buttons so update disables them while busy.
            if (!device.current) {
                row.addView(ui.iconButton("log_out", "Sign out " + device.label, -32624, false) {
                    confirm("Sign out device", "${device.label} will be disconnected, including any active call.") {
                        app.scope.launch(block = RevokeDeviceAction(this, device))
                    }
                }.also(buttons::add))
            }
            ui.add(body, row)
            ui.divider(body)
        }
        if (state.devices.isEmpty()) {
            ui.add(body, ui.text("No devices returned. Refresh to check again.", 14, -6050364, false))
        }
        ui.gap(body, 20)
        // The bulk sign-out appears only when at least one other device is listed.
        if (state.devices.any { !it.current }) {
            command("Sign out other devices", destructive = true) {
                confirm("Sign out other devices", "Calls on the affected devices may end.") {
                    app.scope.launch { revokeOtherDevices() }
                }
            }
        }
        ui.gap(body, 12)
        command("Sign out this device", destructive = true) {
            confirm("Sign out of Zand", "Your current call will end.") {
                app.scope.launch { logoutAccount() }
            }
        }
    }

    private fun alerts() {
        // Without an owner or a session token the page stays empty apart from its heading.
        val currentOwner = owner ?: return
        val local = app.callAlerts.get(currentOwner)
        val sync = app.accountSync.state.value
        val session = app.account.state.value.session
        val accessToken = session?.token ?: return

        ui.section(body, "Across your devices", "")
        // Loading takes precedence over ready, so a resync in progress shows as syncing even after
        // an earlier sync finished.
        val syncLabel = when {
            sync.loading -> "Syncing account settings"
            sync.notificationsReady -> "Notification preferences synced"
            else -> "Waiting for account sync"
        }
        ui.add(body, ui.text(syncLabel, 14, if (sync.notificationsReady) -10691152 else -1063295, false))
        val preferences = sync.notifications
        // Each pair maps a synced preference key to a switch. A missing preference reads as off,
        // and the switches stay disabled until preferences are synced and no sync work is running.
        listOf(
            "messagesEnabled" to "Messages",
            "callsEnabled" to "Calls",
            "socialEnabled" to "Friends & activity",
            "supportEnabled" to "Support",
            "accountEnabled" to "Account updates",
            "soundEnabled" to "Notification sounds"
        ).forEach { (field, label) ->
            alertsToggle(
                label,
                preferences?.switches?.get(field) == true,
                sync.notificationsReady && !sync.busy && !sync.loading
            ) { enabled ->
                app.scope.launch { updateNotificationFlag(field, enabled, accessToken) }
            }
        }
        // A mute time in the past counts as not paused. The same command pauses or resumes, and
        // muteNotifications receives the current value to decide which.
        val pausedUntil = preferences?.mutedUntil?.takeIf { it > System.currentTimeMillis() }
        if (pausedUntil != null) {
            ui.gap(body, 10)
            ui.add(body, ui.text("Alerts paused until ${date(pausedUntil)}", 14, -1063295, false))
        }
        command(
            if (pausedUntil == null) "Pause alerts for one hour" else "Resume account alerts",
            primary = false
        ) {
            app.scope.launch {
                muteNotifications(pausedUntil, accessToken)
            }
        }.isEnabled = sync.notificationsReady && !sync.busy && !sync.loading

        ui.gap(body, 24)
        ui.section(body, "On this phone", "")
        // The switches from here on change settings stored on this phone for this owner, without
        // waiting for account sync.
        alertsToggle("Incoming call alerts on this phone", local.incoming) { enabled ->
            app.callAlerts.set(currentOwner, enabled)
        }
        alertsToggle("Caller name previews", local.previews) { enabled ->
            app.callAlerts.set(currentOwner, null, enabled)
        }
        ui.gap(body, 20)
        ui.section(body, "Messages", "")
        alertsToggle("Message alerts on this phone", app.callAlerts.messages(currentOwner)) { enabled ->
            app.callAlerts.setMessages(currentOwner, enabled)
        }
        alertsToggle("Message previews", app.callAlerts.messagePreviews(currentOwner)) { enabled ->
            app.callAlerts.setMessages(currentOwner, null, enabled)
        }
        command("Android message notification settings", primary = false) {
            startActivity(Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                .putExtra(Settings.EXTRA_CHANNEL_ID, "zand_messages_v1"))
        }
        ui.gap(body, 20)
        ui.add(
            body,
            ui.text(
                if (app.callNotices.allowed()) "Android call notifications allowed"
                else "Android call notifications blocked",
                14,
                if (app.callNotices.allowed()) -10691152 else -1063295,
                false
            )
        )
        ui.gap(body, 14)
        // Shown only on API 33 and later when the permission is missing. Its result reaches the
        // permission callback with the pending flag false, so it only refreshes the page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            command("Enable notifications") {
                notificationPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            }
            ui.gap(body, 12)
        }
        command("Android call notification settings", primary = false) {
            startActivity(Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                .putExtra(Settings.EXTRA_CHANNEL_ID, "zand_incoming_calls_v1"))
        }

        ui.gap(body, 28)
        ui.section(body, "Delivery", "")
        ui.add(
            body,
            ui.text(
                if (app.rooms.state.value.connected) "Zand realtime connected"
                else "Zand realtime disconnected",
                14,
                -6050364,
                false
            )
        )
        ui.gap(body, 10)
        ui.add(body, ui.text("Cloud push: not used", 14, -6050364, false))
        ui.gap(body, 10)
        ui.add(
            body,
            ui.text(
                "Do not disturb silences incoming alerts. Ongoing call controls remain available.",
                14,
                -6050364,
                false
            )
        )

        ui.gap(body, 24)
        ui.section(body, "Background connection", "")
        // Turning it off stops the service at once. Turning it on asks for confirmation first and
        // may go through the permission prompt. The rebuild after either path resets the switch to
        // the stored setting, so a cancelled dialog leaves it off.
        alertsToggle(
            "Background notifications on this phone",
            app.backgroundNotifications.enabled(currentOwner)
        ) { enabled ->
            if (!enabled) {
                app.backgroundNotifications.stopCurrent()
            } else {
                confirm(
                    "Background notifications",
                    "Keep a connection for message and call alerts with an ongoing status notification. Battery use may increase. Android can still delay alerts or stop the connection. This does not turn on your microphone or camera."
                ) {
                    // On API 33 and later, enabling waits for the permission callback; otherwise
                    // it is enabled right away.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                        checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
                        PackageManager.PERMISSION_GRANTED
                    ) {
                        pendingBackgroundEnable = true
                        notificationPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        app.backgroundNotifications.enable(this)
                    }
                    key = ""
                    render()
                }
            }
            key = ""
            render()
        }
        val background = app.backgroundNotifications.state.value
        ui.gap(body, 10)
        ui.add(
            body,
            ui.text(
                background.phase.title,
                14,
                if (background.phase == BackgroundNoticePhase.CONNECTED)
                    -10691152 else -6050364,
                false
            )
        )
        background.error?.let {
            ui.gap(body, 8)
            ui.add(body, ui.text(it, 14, -1063295, false))
        }
        // Reconnect is offered only when the setting is on but the connection is not running.
        if (app.backgroundNotifications.enabled(currentOwner) && !background.running) {
            ui.gap(body, 12)
            command("Reconnect background notifications", primary = false) {
                app.backgroundNotifications.resume(this)
                key = ""
                render()
            }
        }
        ui.gap(body, 12)
        command("Android background notification settings", primary = false) {
            startActivity(Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                .putExtra(Settings.EXTRA_CHANNEL_ID, "zand_background_notifications_v1"))
        }
        ui.gap(body, 12)
        command("Phone battery settings", primary = false) {
            // runCatching keeps a missing settings screen from crashing the app.
            runCatching {
                startActivity(Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:$packageName")
                ))
            }
        }

        ui.gap(body, 24)
        ui.section(body, "Saved rooms", "")
        ui.add(
            body,
            ui.text(
                if (sync.roomsReady) "${sync.rooms?.ids?.size ?: 0} saved across your devices"
                else "Saved rooms have not synced yet",
                14,
                -6050364,
                false
            )
        )
        ui.gap(body, 12)
        // Import is offered only when saved rooms exist on this phone, and it is enabled only
        // after rooms have synced and no sync work is running.
        if (sync.legacyRooms.isNotEmpty()) {
            command("Import ${sync.legacyRooms.size} saved rooms from this phone", primary = false) {
                confirm(
                    "Import saved rooms",
                    "Add this phone's previously saved rooms to your account? Room passwords and recent visits are not uploaded."
                ) {
                    app.scope.launch { importSavedRooms(accessToken) }
                }
            }.isEnabled = sync.roomsReady && !sync.loading && !sync.busy
        }
        command("Refresh account sync", primary = false) {
            app.scope.launch { refreshAccountSync(accessToken) }
        }.isEnabled = !sync.loading && !sync.busy
    }

    private fun alertsToggle(
        label: String,
        checked: Boolean,
        enabled: Boolean = true,
        onChanged: (Boolean) -> Unit
    ) {
        ui.row().apply {
            setPaddingRelative(0, ui.dp(12f), 0, ui.dp(12f))
            addView(ui.text(label, 15, -854533, true), ui.weight())
            // isChecked is set before the listener is attached, so building the switch does not
            // fire onChanged.
            addView(Switch(this@AccountSettingsActivity).apply {
                isChecked = checked
                isEnabled = enabled
                contentDescription = label
                minHeight = ui.dp(48f)
                minWidth = ui.dp(48f)
                thumbTintList = ColorStateList(
                    arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                    intArrayOf(-8410881, -6050364)
                )
                trackTintList = ColorStateList(
                    arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                    intArrayOf(-14996910, -14274487)
                )
                // A change is ignored if the session no longer matches; the switch still flips
                // until the next rebuild.
                setOnCheckedChangeListener { _, value ->
                    if (ownsAccount()) onChanged(value)
                }
            })
        }.also { ui.add(body, it) }
        ui.divider(body)
    }

    /**
     * Zero or negative timestamps read as Unavailable; other values use the device's locale format
     * with a medium date and a short time.
     */
    private fun date(value: Long): String = if (value > 0)
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(value))
    else "Unavailable"

    private fun command(
        label: String,
        primary: Boolean = true,
        destructive: Boolean = false,
        action: () -> Unit
    ): TextView {
        // Ownership is checked at click time, since the session can change after the button was
        // drawn; a mismatch closes the screen.
        val guarded: () -> Unit = {
            if (ownsAccount()) action() else finish()
        }
        val button = if (destructive) {
            ui.destructiveCommand(label) { guarded() }
        } else {
            ui.command(label, primary) { guarded() }
        }
        // Registered so update can enable or disable every command as a group.
        buttons.add(button)
        ui.add(body, button)
        return button
    }

    private fun input(
        label: String,
        value: String = "",
        multiline: Boolean = false,
        inputType: Int = InputType.TYPE_CLASS_TEXT
    ): EditText {
        ui.add(body, ui.text(label, 13, -6050364, true))
        ui.gap(body, 8)
        return ui.input(label, multiline).apply {
            contentDescription = label
            // Multiline fields add the multi-line flag on top of the requested input type.
            this.inputType = inputType or if (multiline) InputType.TYPE_TEXT_FLAG_MULTI_LINE else 0
            setText(value)
            // The leading icon is chosen by the exact label text, so changing a label also drops
            // its icon.
            when (label) {
                "Username" -> ui.leadingIcon(this, "at_sign")
                "Email address" -> ui.leadingIcon(this, "mail")
            }
            ui.add(body, this)
            ui.gap(body, 14)
        }
    }

    private fun password(label: String): EditText = AccountUi.password(ui, body, label)

    private fun confirm(title: String, message: String, action: () -> Unit) {
        if (!ownsAccount()) return finish()
        // Only one confirmation dialog is open at a time; a new one dismisses the previous one.
        dialog?.dismiss()
        val content = ui.column().apply {
            setPadding(ui.dp(20f), ui.dp(18f), ui.dp(20f), ui.dp(20f))
            ui.surface(this, -15920608, 8, 0)
            ui.add(this, ui.text(title, 20, -854533, true))
            ui.gap(this, 16)
            ui.add(this, ui.text(message, 15, -6050364, false))
            ui.gap(this, 20)
            val floating = Dialog(this@AccountSettingsActivity)
            dialog = floating
            ui.add(this, ui.command("Cancel", false) { floating.dismiss() })
            ui.gap(this, 8)
            ui.add(
                this,
                if (title.startsWith("Sign out")) ui.destructiveCommand("Confirm") {
                    floating.dismiss()
                    // Ownership is checked again on confirm, because the session may change while
                    // the dialog is open.
                    if (ownsAccount()) action() else finish()
                } else ui.command("Confirm", true) {
                    floating.dismiss()
                    if (ownsAccount()) action() else finish()
                }
            )
            NativeDialog.show(ui, floating, this)
        }
    }

    private fun update() {
        // No-op before the first render has created the feedback view.
        val feedback = feedback ?: return
        val challenge = state.challenge
        // Expiry and the resend countdown use monotonic milliseconds from nanoTime, so changing
        // the wall clock does not affect them.
        val expired = challenge?.expired(System.nanoTime() / 1_000_000) == true
        // The alerts page shows only the sync error. Other pages show the security error first,
        // then the expiry notice, then ordinary feedback.
        val nextText = if (page == "alerts") {
            app.accountSync.state.value.error.orEmpty()
        } else {
            state.error ?: if (expired) {
                "This code expired. Request a new one."
            } else {
                state.feedback.orEmpty()
            }
        }
        // Text is set only when it changes, so the live region does not re-announce it and the
        // page does not jump on every tick.
        val unchanged = feedback.text.toString() == nextText
        if (!unchanged) feedback.text = nextText
        feedback.setTextColor(
            if (state.error != null || expired) -32624 else -10691152
        )
        feedback.visibility = if (feedback.text.isBlank()) View.GONE else View.VISIBLE
        // A new non-empty message is scrolled into view after layout, and only if the view is
        // still attached.
        if (!unchanged && nextText.isNotEmpty()) {
            feedback.post {
                val target = this.feedback
                if (target?.isAttachedToWindow == true) {
                    target.requestRectangleOnScreen(
                        Rect(0, 0, target.width, target.height),
                        true
                    )
                }
            }
        }
        // Alerts-page buttons keep the enabled states set when the page was built.
        if (page != "alerts") {
            buttons.forEach {
                it.isEnabled = state.busy.isEmpty() && !state.loading && (page != "profile" || app.profileMedia.state.value.busy.isEmpty())
            }
        }
        verify?.isEnabled = state.busy.isEmpty() && !expired
        resend?.let {
            // With 12 seconds left, the button reads "Resend in 12s" and is disabled; at 0 it
            // reads "Resend code" and is enabled unless something is busy.
            val seconds = state.challenge?.resendSeconds(System.nanoTime() / 1_000_000) ?: 0L
            it.text = if (seconds > 0) "Resend in ${seconds}s" else "Resend code"
            it.isEnabled = state.busy.isEmpty() && seconds == 0L
        }
        // A different challenge id, including a change to or from no challenge, clears any code
        // typed for the old one.
        if (challengeId != state.challenge?.id) {
            code?.text?.clear()
            challengeId = state.challenge?.id
        }
        // A timestamp in the future locks the username field until then; a missing value reads as
        // 0, which means no cooldown.
        val available = state.account?.optLong("usernameChangeAvailableAt") ?: 0L
        val cooldown = available > System.currentTimeMillis()
        usernameInput?.isEnabled = !cooldown
        usernameAvailability?.text = if (cooldown) "Username available after ${date(available)}" else "Changing your username starts a 30-day cooldown."
        if (page == "profile" && ::profileImages.isInitialized) profileImages.update()
    }
}
