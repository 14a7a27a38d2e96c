/*
 * Shows an incoming-call screen for the ticket carried by the launching intent, and confirms that
 * ticket before offering Answer and Decline. onCreate dismisses the notice, builds the layout,
 * resolves the ticket within 12 seconds and, for the answer action, answers once by itself. render
 * rebuilds the body from shared flags and the app's direct-call state, and each action first
 * checks current(). Answering may pass through a microphone request or a leave-room dialog, and
 * each re-checks that nothing changed before going on; success opens the main screen.
 */
package ir.alrelix.mobile

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Space
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import ir.alrelix.mobile.data.SessionState
import ir.alrelix.mobile.media.CallIntent
import ir.alrelix.mobile.notifications.CallNoticeTicket
import ir.alrelix.mobile.notifications.CallNotificationIntents
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class CallEntryActivity : ComponentActivity() {
    private val app get() = application as NativeApplication
    /**
     * Main.immediate lets coroutines touch views directly; SupervisorJob keeps one failed launch
     * from cancelling the rest until onDestroy cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var ui: DesignSystem
    private lateinit var body: LinearLayout
    /**
     * Null when the intent carries no ticket; checked then stays false and the screen reports the
     * call as unconfirmed.
     */
    private var ticket: CallNoticeTicket? = null
    /**
     * Set only when the ticket resolves in time; current() and so every action depend on it.
     */
    private var checked = false
    /**
     * True while accept or finish runs; it disables the call buttons and blocks repeat actions.
     */
    private var working = false
    private var message: String? = null
    /**
     * The call intent captured when a permission request starts; while non-null, answer() will not
     * launch a second request.
     */
    private var consent: CallIntent? = null
    private var waiting: Job? = null
    private var dialog: AlertDialog? = null
    /**
     * Saved in instance state so a recreated screen does not answer the ANSWER action a second
     * time.
     */
    private var automatic = false
    private val permission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val accepted = consent
        // Cleared before any check so that later answers can request again whatever the outcome.
        consent = null
        // Only continue when the call and its audio setting are the same as when the request was made.
        if (accepted == null || !current() || accepted != app.callState.value.intent) {
            message = "The call or audio setting changed. Check it and retry."
            render()
            return@registerForActivityResult
        }
        // On grant, answer() re-runs all checks and now passes the permission test; on denial,
        // render matches this message's prefix to offer "Answer muted".
        if (granted) answer() else {
            message = "Microphone access was denied. Your mute setting was kept."
            render()
        }
    }

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        ui = DesignSystem(this)
        ticket = CallNotificationIntents.incomingTicket(intent)
        automatic = saved?.getBoolean("automatic") == true
        ticket?.let(app.callNotices::dismiss)
        val root = ui.column().apply { setBackgroundColor(0xFF070A12.toInt()) }
        setContentView(root)
        // On API 30+, content draws edge to edge and the root is padded by the system bar insets
        // so the header stays clear of them.
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(false)
            root.setOnApplyWindowInsetsListener { view, insets ->
                val bars = insets.getInsets(WindowInsets.Type.systemBars())
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom); insets
            }
        }
        ui.add(root, ui.row().apply {
            setPaddingRelative(ui.dp(10f), ui.dp(12f), ui.dp(16f), ui.dp(12f))
            addView(ui.iconButton("arrow_left", "Back to Zand", 0xFFF2F5FB.toInt(), false) { openZand() })
            addView(ui.text("Call", 21, 0xFFF2F5FB.toInt(), true), ui.weight())
        })
        body = ui.column().apply {
            setPaddingRelative(ui.dp(24f), ui.dp(32f), ui.dp(24f), ui.dp(28f))
        }
        // Height 0 with weight 1 gives the scroll area all space left under the header.
        root.addView(ScrollView(this).apply { addView(body) }, LinearLayout.LayoutParams(-1, 0, 1f))
        // Before resolution checked is false and message null, so this first pass shows "Checking
        // call".
        render()
        scope.launch {
            try {
                // A missing ticket yields false without any request; otherwise a non-null resolve
                // result within 12 000 ms counts as confirmed.
                checked = ticket?.let { withTimeout(12_000) { app.callNotices.resolve(it) } } != null
                if (!checked) message = "This call could not be confirmed. Open Zand to check its status."
                render()
                // The automatic flag limits the notification's answer action to one attempt.
                if (checked && intent.action == "ir.alrelix.native.call.ANSWER" && !automatic) {
                    automatic = true; answer()
                }
            } catch (e: TimeoutCancellationException) {
                message = "Call status could not be checked. Open Zand and retry."; render()
            } catch (e: CancellationException) {
                // Rethrown so that scope cancellation in onDestroy ends the coroutine quietly.
                throw e
            } catch (e: Exception) {
                message = "Call status could not be checked. Open Zand and retry."; render()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Re-renders on each direct-call state change, but not before confirmation or while an
        // action runs.
        waiting = scope.launch { app.directCalls.state.collect { if (checked && !working) render() } }
    }

    /**
     * The collector is restarted by onStart; the dialog is dismissed so it does not outlive the
     * visible screen.
     */
    override fun onStop() { waiting?.cancel(); dialog?.dismiss(); super.onStop() }

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out); out.putBoolean("automatic", automatic)
    }

    override fun onDestroy() { scope.cancel(); dialog?.dismiss(); super.onDestroy() }

    /**
     * True only when the ticket is confirmed, the account is signed in, the ticket matches both
     * the session and the current direct call, and the activity is not finishing.
     */
    private fun current(): Boolean {
        val state = app.account.state.value
        return checked && state.status == SessionState.Status.SIGNED_IN &&
            ticket?.matches(state.session, app.directCalls.state.value.call) == true && !isFinishing
    }

    private fun render() {
        // render can be reached before onCreate has built the body.
        if (!::body.isInitialized) return
        body.removeAllViews()
        // The call is shown only while current(); otherwise the message branch below explains.
        val call = app.directCalls.state.value.call.takeIf { current() }
        if (call != null) {
            val portrait = FrameLayout(this).apply {
                addView(NativeImageView(this@CallEntryActivity, ui, call.peer.avatar, 84, call.peer.name, true),
                    FrameLayout.LayoutParams(ui.dp(84f), ui.dp(84f), Gravity.CENTER))
            }
            ui.add(body, portrait); ui.gap(body, 20)
            ui.add(body, ui.text(call.peer.name, 25, 0xFFF2F5FB.toInt(), true).apply {
                gravity = Gravity.CENTER; textAlignment = View.TEXT_ALIGNMENT_CENTER
            })
            ui.gap(body, 8)
            ui.add(body, ui.text(if (call.video) "Incoming video call" else "Incoming voice call", 15, 0xFFA3ADC4.toInt(), false).apply { gravity = Gravity.CENTER })
            ui.gap(body, 32)
            ui.add(body, ui.row().apply {
                gravity = Gravity.CENTER
                addView(callControl("phone_off", "Decline", 0xFFFF8090.toInt()) { decline() })
                addView(Space(this@CallEntryActivity), ui.params(28, 1))
                addView(callControl("phone", "Answer", 0xFF5CDDB0.toInt()) { answer() })
            })
            ui.gap(body, 18)
            // The copy changes the shared intent through its first constructor argument before
            // answering again.
            if (message?.startsWith("Microphone access was denied") == true) ui.add(body,
                ui.command("Answer muted", false) {
                    if (current()) {
                        val state = app.callState.value
                        app.mutableCall.value = state.copy(intent = state.intent.copy(true))
                        message = null; answer()
                    }
                })
        }
        // The status line reads "Connecting call" while working, or "Checking call" while
        // unconfirmed with no message.
        if (working || (!checked && message == null)) ui.add(body, ui.text(
            if (working) "Connecting call" else "Checking call", 16, 0xFFA3ADC4.toInt(), false))
        (message ?: "This call has changed. Open Zand to check its current status.")
            .takeIf { message != null || (checked && call == null && !working) }?.let {
                // Reached when a message exists, or when a confirmed call is no longer current and
                // nothing runs; the fallback text covers that case.
                ui.add(body, ui.text(it, 15, 0xFFEFC681.toInt(), false)); ui.gap(body, 20)
                ui.add(body, ui.command("Open Zand", true) { openZand() })
            }
    }

    private fun callControl(icon: String, label: String, color: Int, action: () -> Unit) = ui.column().apply {
        gravity = Gravity.CENTER
        val button = ui.iconButton(icon, "$label call", color, true) { action() }
        // Both buttons are built disabled while an action runs.
        button.isEnabled = !working
        addView(button, ui.params(64, 64)); ui.gap(this, 8)
        addView(ui.text(label, 12, 0xFFA3ADC4.toInt(), true).apply {
            gravity = Gravity.CENTER; textAlignment = View.TEXT_ALIGNMENT_CENTER
        })
    }

    private fun answer() {
        // A pending consent means the permission prompt is still open.
        if (!current() || working || consent != null) return
        if (app.directCalls.state.value.busy) { message = "Another call action is finishing. Try again."; render(); return }
        val conference = app.rooms.state.value.current
        // With no room and none joining, the call is answered directly; a join in progress is
        // refused below.
        if (conference == null && !app.rooms.state.value.joining) {
            val intent = app.callState.value.intent
            if (intent.microphoneEnabled && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                consent = intent
                // Returning here lets the permission callback resume answering; if launch throws,
                // consent is cleared so answering is not blocked for good.
                try { permission.launch(Manifest.permission.RECORD_AUDIO); return }
                catch (e: Exception) { consent = null; message = "Microphone permission could not be requested. Your mute setting was kept."; render(); return }
            }
            val ticket = ticket ?: return
            val session = app.account.state.value.session ?: return
            // working is set before launching so the next render disables both buttons.
            working = true; message = null; render()
            scope.launch {
                try {
                    val accepted = app.directCalls.accept(ticket.callId, session.token)
                    // The main screen opens only if the same session token is still active after
                    // accept.
                    if (accepted && app.account.state.value.session?.token == session.token) openZand() else {
                        message = app.directCalls.state.value.error ?: "The call could not be answered. Check its status and retry."
                    }
                } finally {
                    // finally clears working on success, failure or cancellation.
                    working = false; render()
                }
            }
            return
        }
        if (conference == null) { message = "Room entry is finishing. Try again once it completes."; render(); return }
        // Snapshot of the media grant, compared when the user confirms.
        val grantBefore = app.rooms.mediaGrant.value
        dialog?.dismiss()
        val prompt = AlertDialog.Builder(this).setTitle("Leave room for this call?")
            .setMessage("Your current room and voice connection will end.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Leave room and answer") { _, _ ->
                scope.launch {
                    // Goes on only if the call is still current, the same room is active, and the
                    // media grant is still absent or belongs to the same session as before.
                    if (!(current() && app.rooms.state.value.current?.id == conference.id &&
                            (grantBefore == null && app.rooms.mediaGrant.value == null ||
                                grantBefore != null && grantBefore.sameSession(app.rooms.mediaGrant.value)))) {
                        message = "Your room or call changed. Check it and retry."; render(); return@launch
                    }
                    val actor = app.account.state.value.session ?: return@launch
                    // After leaving, answer() runs again and now takes the direct path because no
                    // room is current.
                    if (app.rooms.leaveForCall(actor.token) && current()) answer()
                }
            }.create()
        // Kept so that the next prompt, onStop and onDestroy can dismiss it.
        prompt.show(); dialog = prompt
    }

    private fun decline() {
        if (!current() || working) return
        val ticket = ticket ?: return
        val session = app.account.state.value.session ?: return
        working = true; render()
        scope.launch {
            try {
                val declined = app.directCalls.finish(ticket.callId, session.token, true)
                // A declined call closes this screen; a failure shows the state's error or a
                // fallback.
                if (declined) finish() else {
                    message = app.directCalls.state.value.error ?: "The call could not be declined. Try again."
                }
            } finally {
                working = false; render()
            }
        }
    }

    private fun openZand() {
        // CLEAR_TOP with SINGLE_TOP reuses an existing ConnectedActivity instead of stacking a new
        // one; finish closes the call screen.
        startActivity(Intent(this, ConnectedActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        finish()
    }
}
