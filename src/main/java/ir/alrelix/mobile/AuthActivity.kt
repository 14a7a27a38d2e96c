/*
 * Hosts the registration, account recovery and password-reset screens on top of the shared
 * onboarding state in app.onboarding. onCreate takes a flow token, either the saved one if
 * onboarding still owns it or a new one from beginFlow. While the activity is started it collects
 * onboarding and account state. render rebuilds the whole layout only when the computed screen key
 * changes; otherwise update refreshes feedback, button states and the resend countdown in place.
 * Typed drafts live in one Bundle across rebuilds and configuration changes. On a real destroy the
 * flow is dismissed if it was accepted, or cancelled if not.
 */
package ir.alrelix.mobile

import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import ir.alrelix.mobile.data.OnboardingSnapshot
import ir.alrelix.mobile.model.RegistrationInput
import ir.alrelix.mobile.model.RegistrationPolicy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class AuthActivity : ComponentActivity() {
    internal val app get() = application as NativeApplication
    /**
     * Flow token from app.onboarding. It is persisted in saved state so a recreated activity keeps
     * the same flow, and render finishes the activity once onboarding no longer owns it.
     */
    private var flowOwner = 0L
    /**
     * One of "register", "recover" or "reset". onCreate coerces any other value to "register", and
     * "Request a new link" can switch it to "recover" at runtime.
     */
    private var mode = "register"
    /**
     * Key of the screen currently built. Every key render computes is non-empty, so the initial or
     * reset value always forces a rebuild.
     */
    private var key = ""
    /**
     * Last challenge id seen by update. When the id changes, the code field is cleared so a code
     * typed for an older challenge is not submitted.
     */
    private var challengeId: String? = null
    /**
     * The restored state bundle, also used as the draft store that rememberDraft fills and
     * onSaveInstanceState copies out.
     */
    private var saved: Bundle? = null
    /**
     * Set when the flow ends successfully. onDestroy uses it to choose between dismissFlow and
     * cancelFlow.
     */
    private var accepted = false
    /**
     * Scope that exists only between onStart and onStop.
     */
    private var visible: CoroutineScope? = null
    private lateinit var root: LinearLayout
    private lateinit var body: LinearLayout
    private lateinit var feedback: TextView
    private lateinit var ui: DesignSystem
    private var username: EditText? = null
    private var nickname: EditText? = null
    internal var email: EditText? = null
    internal var code: EditText? = null
    private var invite: EditText? = null
    private var submit: TextView? = null
    private var resend: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = DesignSystem(this)
        saved = savedInstanceState
        // The saved token is kept only if ownsFlow still accepts it; otherwise, or with no saved
        // state, a new flow is begun.
        flowOwner = savedInstanceState?.getLong("flowOwner")?.takeIf(app.onboarding::ownsFlow)
            ?: app.onboarding.beginFlow()
        mode = savedInstanceState?.getString("mode")
            ?: intent.getStringExtra("mode")
            ?: "register"
        if (mode !in listOf("register", "recover", "reset")) mode = "register"
        // FLAG_SECURE keeps this screen out of screenshots and the recent-apps preview.
        @Suppress("DEPRECATION")
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        root = ui.column().apply { setBackgroundColor(0xff070a12.toInt()) }
        setContentView(root)
        // On API 30 and later the layout draws edge to edge. The root is padded by the larger of
        // the system-bar and keyboard bottom insets, e.g. bars 48px and keyboard 800px give 800px,
        // so fields stay above the keyboard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            root.setOnApplyWindowInsetsListener { view, insets ->
                val bars = insets.getInsets(WindowInsets.Type.systemBars())
                val keyboard = insets.getInsets(WindowInsets.Type.ime())
                view.setPadding(bars.left, bars.top, bars.right, maxOf(bars.bottom, keyboard.bottom))
                insets
            }
        }
        @Suppress("DEPRECATION")
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        if (mode == "reset") {
            // The token is read once and stripped from the intent so later reads of the intent no
            // longer carry it.
            val token = intent.getStringExtra("resetToken").also { intent.removeExtra("resetToken") }
            if (token != null) {
                app.scope.launch { app.onboarding.openReset(token) }
                return
            }
        } else if (mode == "register" &&
            app.onboarding.state.value.policy == null &&
            !app.onboarding.state.value.loading
        ) {
            app.scope.launch { app.onboarding.loadPolicy() }
        }
    }

    override fun onStart() {
        super.onStart()
        // Three collectors run: onboarding changes render directly; account changes re-render with
        // the current onboarding snapshot, because the reset sign-out screen depends on the
        // session; and a one-second ticker calls update for countdowns and expiry.
        visible = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate).also { scope ->
            scope.launch { app.onboarding.state.collect { render(it) } }
            scope.launch { app.account.state.collect { render(app.onboarding.state.value) } }
            scope.launch { while (isActive) { delay(1_000); update(app.onboarding.state.value) } }
        }
    }

    override fun onStop() {
        // Cancelling stops all three collectors, so nothing renders while stopped; onStart builds
        // a fresh scope.
        visible?.cancel()
        visible = null
        super.onStop()
    }

    private fun rememberDraft() {
        // Fields that are not on screen are null and leave their earlier draft values untouched,
        // so a draft survives passing through screens without that field. Password and code fields
        // are never stored.
        val draft = saved ?: Bundle().also { saved = it }
        listOf("username" to username, "nickname" to nickname, "email" to email, "invite" to invite)
            .forEach { (key, view) -> view?.let { draft.putString(key, it.text.toString()) } }
    }

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        out.putLong("flowOwner", flowOwner)
        out.putString("mode", mode)
        rememberDraft()
        // Copies from the draft bundle rather than the views, so values from fields no longer
        // shown are also saved.
        listOf("username", "nickname", "email", "invite").forEach { key ->
            saved?.getString(key)?.let { out.putString(key, it) }
        }
    }

    override fun onDestroy() {
        // A configuration change keeps the flow alive for the recreated instance.
        if (!isChangingConfigurations) {
            if (accepted) app.onboarding.dismissFlow(flowOwner) else app.onboarding.cancelFlow(flowOwner)
        }
        super.onDestroy()
    }

    private fun render(state: OnboardingSnapshot) {
        // Leaves the screen if the flow was taken over or cancelled elsewhere.
        if (!app.onboarding.ownsFlow(flowOwner)) return finish()
        if (state.done) { accepted = true; return finish() }
        // Mode is checked first, then loading, policy and challenge. For example, register mode
        // with a policy and an open challenge gives "code", and reset mode with resetState
        // "expired" gives "reset:expired", which reset() handles in its fallback branch.
        val next = when {
            mode == "recover" -> "recover"
            mode == "reset" && state.resetState == "valid" && app.account.state.value.session != null -> "reset-signout"
            mode == "reset" -> "reset:${state.resetState}"
            state.loading -> "loading"
            state.policy == null -> "unavailable"
            state.challenge != null -> "code"
            else -> "details"
        }
        // Same screen, so only the dynamic parts are refreshed and typed text is kept.
        if (next == key) return update(state)
        // The draft is saved before views are dropped. Field references are then nulled so update
        // and rememberDraft never touch detached views.
        rememberDraft()
        key = next
        root.removeAllViews()
        submit = null
        resend = null
        code = null
        username = null
        nickname = null
        email = null
        invite = null
        val nav = ui.row().apply {
            setPaddingRelative(ui.dp(8f), ui.dp(8f), ui.dp(16f), ui.dp(8f))
            addView(ui.iconButton("arrow_left", "Back to sign in", 0xfff2f5fb.toInt(), false) { finish() })
            val title = if (mode == "recover") "Recover account" else if (mode == "reset") "Reset password" else "Create account"
            addView(ui.text(title, 19, 0xfff2f5fb.toInt(), true), ui.weight())
        }
        ui.add(root, nav)
        val scroll = ScrollView(this).apply {
            isFillViewport = true
        }
        val centered = FrameLayout(this)
        body = ui.column().apply {
            setPaddingRelative(ui.dp(16f), ui.dp(8f), ui.dp(16f), ui.dp(20f))
        }
        centered.addView(body, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER_HORIZONTAL))
        // Caps the form at 600dp and centres it. On a 1080px-wide screen at density 3, 600dp is
        // 1800px, so the width stays 1080.
        centered.addOnLayoutChangeListener { _, left, _, right, _, _, _, _, _ ->
            val width = minOf(right - left, ui.dp(600f))
            if (body.layoutParams.width != width) {
                body.layoutParams = body.layoutParams.apply { this.width = width }
            }
        }
        scroll.addView(centered)
        root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        feedback = ui.text("", 14, 0xffff8090.toInt(), false).apply {
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        ui.add(body, feedback)
        ui.gap(body, 12)
        when (next) {
            "loading" -> ui.add(body, ui.text("Checking registration availability", 15, 0xffa3adc4.toInt(), false))
            "unavailable" -> ui.add(body, ui.command("Retry", true) { app.scope.launch { app.onboarding.loadPolicy() } })
            "recover" -> recovery()
            "reset-signout" -> {
                // Shown when the reset link is valid but a session is still active.
                ui.add(body, ui.text("Sign out before resetting your password", 23, 0xfff2f5fb.toInt(), true))
                ui.gap(body, 20)
                ui.add(body, ui.text("Your current call will end.", 14, 0xffefc681.toInt(), false))
                ui.gap(body, 20)
                ui.add(body, ui.command("Sign out and continue", true) {
                    app.scope.launch { renderLogout() }
                })
            }
            "code" -> verification(state)
            "details" -> registration(state.policy!!)
            else -> reset(state)
        }
        update(state)
    }

    /**
     * Appends a label, the field and spacing to body in that order, and adds a leading icon for
     * the known labels.
     */
    private fun input(label: String, hint: String = label, type: Int = InputType.TYPE_CLASS_TEXT): EditText {
        ui.add(body, ui.text(label, 13, 0xffa3adc4.toInt(), true))
        ui.gap(body, 8)
        return ui.input(hint, false).apply {
            inputType = type
            contentDescription = label
            when (label) {
                "Username" -> ui.leadingIcon(this, "at_sign")
                "Email address", "Recovery email" -> ui.leadingIcon(this, "mail")
            }
            ui.add(body, this)
            ui.gap(body, 18)
        }
    }

    private fun password(label: String): EditText = AccountUi.password(ui, body, label)

    private fun registration(policy: RegistrationPolicy) {
        if (!policy.enabled) {
            ui.add(body, ui.text("Account registration is temporarily closed.", 15, 0xffa3adc4.toInt(), false))
            return
        }
        // Without email verification a notice is shown and no email field is built, so email stays
        // null and is sent as an empty string.
        if (!policy.emailRequired) {
            ui.add(body, ui.text(
                "Email verification is temporarily disabled during connectivity disruptions in Iran. An invite code is required; email recovery stays unavailable until you verify an address.",
                14,
                0xffefc681.toInt(),
                false,
            ))
            ui.gap(body, 24)
        }
        username = input("Username", type = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS).apply {
            setText(saved?.getString("username"))
            filters = arrayOf(InputFilter.LengthFilter(32))
        }
        nickname = input("Display name").apply { setText(saved?.getString("nickname")) }
        email = if (policy.emailRequired) input(
            "Email address",
            type = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
        ).apply {
            setText(saved?.getString("email"))
            filters = arrayOf(InputFilter.LengthFilter(254))
        } else null
        // Password fields are never prefilled from drafts.
        val first = password("Password")
        val second = password("Confirm password")
        invite = input(
            "Invite code",
            if (policy.inviteRequired) "Invite code" else "Optional",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
        ).apply {
            setText(saved?.getString("invite"))
            filters = arrayOf(InputFilter.LengthFilter(128))
        }
        submit = ui.command(
            if (policy.emailRequired) "Send verification code" else "Create account",
            true,
        ) {
            // Absent invite or email fields become empty strings. The confirmation is passed
            // separately to submit.
            val details = RegistrationInput(
                username!!.text.toString(),
                nickname!!.text.toString(),
                first.text.toString(),
                invite?.text?.toString().orEmpty(),
                email?.text?.toString().orEmpty(),
            )
            app.scope.launch {
                app.onboarding.submit(details, second.text.toString())
                // When no challenge resulted, only the confirmation is cleared; the first password
                // stays typed.
                if (app.onboarding.state.value.challenge == null) second.text.clear()
            }
        }
        ui.add(body, submit!!)
    }

    private fun verification(state: OnboardingSnapshot) {
        ui.add(body, ui.text("Verify your email", 23, 0xfff2f5fb.toInt(), true))
        ui.gap(body, 12)
        ui.add(body, ui.text(state.challenge?.address.orEmpty(), 15, 0xffa3adc4.toInt(), false))
        ui.gap(body, 20)
        // isSaveEnabled is false so the framework does not restore the code. Input is limited to 6
        // digits.
        code = input("Email verification code", type = InputType.TYPE_CLASS_NUMBER).apply {
            isSaveEnabled = false
            filters = arrayOf(InputFilter.LengthFilter(6))
        }
        submit = ui.command("Verify and create account", true) {
            app.scope.launch { submitVerification() }
        }
        ui.add(body, submit!!)
        ui.gap(body, 12)
        resend = ui.command("Resend code", false) { app.scope.launch { resendVerification() } }
        ui.add(body, resend!!)
        ui.gap(body, 12)
        ui.add(
            body,
            ui.command("Change details", false) {
                // Clears the typed code and reloads the policy.
                app.scope.launch {
                    code?.text?.clear()
                    app.onboarding.loadPolicy()
                }
            },
        )
    }

    private fun recovery() {
        ui.add(body, ui.text("Reset your password", 23, 0xfff2f5fb.toInt(), true))
        ui.gap(body, 24)
        email = input("Recovery email", type = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS).apply {
            setText(saved?.getString("email"))
            filters = arrayOf(InputFilter.LengthFilter(254))
        }
        submit = ui.command("Request reset link", true) { app.scope.launch { recoveryRequest() } }
        ui.add(body, submit!!)
    }

    private fun reset(state: OnboardingSnapshot) {
        when (state.resetState) {
            "valid" -> {
                val first = password("New password")
                val second = password("Confirm new password")
                submit = ui.command("Change password", true) {
                    // Both password fields are cleared after completeReset returns, whatever its
                    // outcome.
                    app.scope.launch {
                        completeReset(first, second)
                        first.text.clear()
                        second.text.clear()
                    }
                }
                ui.add(body, submit!!)
            }
            "success" -> {
                ui.add(body, ui.text("Password changed", 23, 0xfff2f5fb.toInt(), true))
                ui.gap(body, 20)
                ui.add(body, ui.command("Continue to sign in", true) {
                    accepted = true
                    finish()
                })
            }
            "checking" -> ui.add(body, ui.text("Checking secure link", 18, 0xffa3adc4.toInt(), true))
            else -> {
                ui.add(
                    body,
                    ui.text(
                        when (state.resetState) {
                            "expired" -> "Link expired"
                            "used" -> "Link already used"
                            "unreachable" -> "Connection unavailable"
                            else -> "Link unavailable"
                        },
                        23,
                        0xfff2f5fb.toInt(),
                        true,
                    ),
                )
                ui.gap(body, 20)
                // For an unreachable link, Retry is the primary action and "Request a new link" is
                // shown as secondary.
                if (state.resetState == "unreachable") {
                    submit = ui.command("Retry link", true) {
                        app.scope.launch { app.onboarding.retryReset() }
                    }
                    ui.add(body, submit!!)
                    ui.gap(body, 12)
                }
                ui.add(body, ui.command("Request a new link", state.resetState != "unreachable") {
                    // Switches to recovery in place. It cancels onboarding, sets recover mode and
                    // empties key so render rebuilds right away.
                    app.onboarding.cancel()
                    mode = "recover"
                    key = ""
                    render(app.onboarding.state.value)
                })
            }
        }
    }

    private fun update(state: OnboardingSnapshot) {
        // The ticker or a collector can call this before the first render has built feedback.
        if (!::feedback.isInitialized) return
        val challenge = state.challenge
        // Milliseconds from the monotonic clock, passed to the challenge's expiry and resend
        // checks.
        val now = System.nanoTime() / 1_000_000L
        val expired = challenge != null && challenge.expired(now)
        // Precedence is error, then expiry, then ordinary feedback.
        val message = state.error ?: if (expired) "This code expired. Request a new one." else state.feedback.orEmpty()
        val changed = feedback.text.toString() != message
        if (changed) feedback.text = message
        feedback.setTextColor(if (state.error != null || expired) 0xffff8090.toInt() else 0xff5cddb0.toInt())
        feedback.visibility = if (message.isEmpty()) View.GONE else View.VISIBLE
        // A new non-empty message is scrolled into view after layout, and only while the view is
        // still attached.
        if (changed && message.isNotEmpty()) {
            feedback.post {
                if (feedback.isAttachedToWindow) {
                    feedback.requestRectangleOnScreen(
                        Rect(0, 0, feedback.width, feedback.height),
                        true,
                    )
                }
            }
        }
        // Submit stays disabled while busy, loading or after the challenge expires.
        submit?.isEnabled = !state.busy && !state.loading && !expired
        resend?.let {
            // With no challenge the wait is 0. A wait of 42 shows "Resend in 42s" and keeps the
            // button disabled until it reaches 0.
            val waiting = challenge?.resendSeconds(now) ?: 0L
            it.text = if (waiting > 0) "Resend in ${waiting}s" else "Resend code"
            it.isEnabled = !state.busy && waiting == 0L
        }
        if (challengeId != challenge?.id) {
            code?.text?.clear()
            challengeId = challenge?.id
        }
    }
}
