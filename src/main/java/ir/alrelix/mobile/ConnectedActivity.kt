package ir.alrelix.mobile

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import ir.alrelix.mobile.data.AccountSnapshot
import ir.alrelix.mobile.data.SessionState
import ir.alrelix.mobile.model.ResetLink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The launcher: signs the user in, then hosts the signed-in screens. It renders from the account
 * state, so the same activity switches between sign-in and the main screen.
 */
class ConnectedActivity : ComponentActivity() {
    val app get() = application as NativeApplication
    internal lateinit var ui: DesignSystem
    var accountSnapshot = AccountSnapshot()
    var activeDialog: Dialog? = null
    var activeDialogValid: (() -> Boolean)? = null
    var started = false
    var resumed = false
    private var visible: CoroutineScope? = null
    private var key = ""
    private var challengeId: String? = null
    private lateinit var root: LinearLayout
    private lateinit var body: LinearLayout
    private lateinit var feedback: TextView
    private var submit: TextView? = null
    private var resend: TextView? = null
    private var code: EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = DesignSystem(this)
        root = ui.column().apply { setBackgroundColor(0xff070a12.toInt()) }
        setContentView(root)
        root.setOnApplyWindowInsetsListener(ConnectedActivityLambda23(this))
        openResetLink(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        openResetLink(intent)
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
            scope.launch { collectAccountState() }
            // Ticks each second so the code's expiry and the resend countdown refresh.
            scope.launch { while (isActive) { delay(1_000); update() } }
        }
    }

    override fun onResume() {
        super.onResume()
        resumed = true
    }

    override fun onPause() {
        resumed = false
        super.onPause()
    }

    override fun onStop() {
        started = false
        visible?.cancel()
        visible = null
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
            else -> main()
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
    }

    private fun main() {
        val session = accountSnapshot.session ?: return
        ui.add(body, ui.text("Signed in as @${session.username}", 15, 0xffa3adc4.toInt(), false))
        ui.gap(body, 20)
        ui.add(body, ui.command("Sign out", false) { signOutDialog(session.token) })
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
        dialog.setOnDismissListener { if (activeDialog === dialog) activeDialog = null }
        activeDialog = dialog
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
    }

    fun reconnectLambda32() {
        visible?.launch { reconnectValidate(this@ConnectedActivity) }
    }

    fun reconnectLambda33() {
        visible?.launch { reconnectLogout(this@ConnectedActivity) }
    }

    companion object {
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
    }
}
