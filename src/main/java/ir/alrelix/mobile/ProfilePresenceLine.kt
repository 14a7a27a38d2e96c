/*
 * Shows a profile's presence status row and "Playing" line, and on the signed-in user's own
 * profile opens a bottom sheet for changing status. When attached, the view follows the activity
 * lifecycle. On start it registers a presence watch for the profiled user and collects presence
 * and account state. On stop, destroy or detach it cancels that collection, clears the watch with
 * an empty set and dismisses any open sheet. While the sheet is shown, it collects presence state
 * on its own.
 */
package ir.alrelix.mobile

import android.app.Dialog
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import ir.alrelix.mobile.model.PresenceStatus
import ir.alrelix.mobile.model.PublicUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class ProfilePresenceLine(
    private val activity: ComponentActivity,
    internal val ui: DesignSystem,
    private val baseline: JSONObject,
) : LinearLayout(activity) {
    private val app get() = activity.application as NativeApplication
    /**
     * The token and owner are read once, at construction. valid() compares the current session
     * against this token, so a sign-out or account switch makes the view hide instead of following
     * the new session.
     */
    internal val token = app.account.state.value.session?.token
    private val owner = app.account.state.value.session?.userId
    private val selected = baseline.getString("userId")
    /**
     * The identity hash gives each instance its own key, so two profile views don't overwrite each
     * other's watch sets.
     */
    private val watchKey = "profile-presence-${System.identityHashCode(this)}"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var job: Job? = null
    private var dialog: Dialog? = null
    /**
     * Holds the last drawn (status, activity) pair. It is null until the first update, so the
     * first update always draws.
     */
    private var rendered: Pair<String, String?>? = null
    private val statusRow = ui.row()
    private val icon = FrameLayout(activity)
    private val label = ui.text("", 14, 0xFFA3ADC4.toInt(), true)
    /**
     * The badge is built from baseline only, and update never refreshes it.
     */
    private val mobile = MobilePresenceBadge(activity, ui, PublicUser.parse(baseline))
    private val game = ui.text("", 14, 0xFF7FA8FF.toInt(), true)
    private val lifecycle = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_START -> observe()
            Lifecycle.Event.ON_STOP -> {
                stop()
                close()
            }
            Lifecycle.Event.ON_DESTROY -> {
                stop()
                close()
                // The scope is cancelled only on destroy. After that, launches in observe and open
                // start no collection.
                scope.cancel()
            }
            else -> Unit
        }
    }

    init {
        orientation = VERTICAL
        statusRow.addView(icon, ui.params(24, 24))
        statusRow.addView(label, ui.weight())
        statusRow.addView(mobile, ui.params(24, 24))
        // Only the own profile gets the chevron and the tap action; open() checks this again.
        if (selected == owner) {
            statusRow.addView(ui.icon("chevron_down", 16, 0xFFA3ADC4.toInt()), ui.params(24, 24))
            ui.action(statusRow, "Change online status") { open() }
        }
        addView(statusRow, ui.params(-1, -2))
        game.setPaddingRelative(0, ui.dp(8f), 0, 0)
        addView(game, ui.params(-1, -2))
        update()
    }

    private fun observe() {
        if (!valid()) return
        app.rooms.watchPresence(watchKey, token!!, setOf(selected))
        // observe can run twice in a row: once from onAttachedToWindow and again from the ON_START
        // that addObserver replays. Cancelling the old job keeps just one pair of collectors.
        job?.cancel()
        job = scope.launch {
            // Grouping both collectors under coroutineScope means cancelling job stops both of
            // them.
            coroutineScope {
                launch {
                    app.presence.state.collect {
                        // Once valid() fails (for example, the activity is finishing or the
                        // session changed), the sheet is closed and the row hidden rather than
                        // left showing a stale status.
                        if (valid()) update() else {
                            close()
                            visibility = View.GONE
                        }
                    }
                }
                launch {
                    app.account.state.collect { account ->
                        if (account.session?.token != token) {
                            close()
                            visibility = View.GONE
                        }
                    }
                }
            }
        }
    }

    private fun stop() {
        job?.cancel()
        job = null
        // An empty set clears this key's watch. It is skipped when the token is null, because
        // observe never registered a watch then.
        token?.let { app.rooms.watchPresence(watchKey, it, emptySet()) }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        activity.lifecycle.addObserver(lifecycle)
        if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) observe()
    }

    override fun onDetachedFromWindow() {
        stop()
        close()
        activity.lifecycle.removeObserver(lifecycle)
        super.onDetachedFromWindow()
    }

    internal fun valid() = token != null && app.account.state.value.session?.token == token && activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) && !activity.isFinishing

    internal fun update() {
        // Live presence is projected onto baseline. If parsing fails, the previous render is left
        // untouched.
        val user = runCatching { PublicUser.parse(app.presence.project(baseline)) }.getOrNull() ?: return
        // The own profile shows the stored preference, falling back to "unknown". Other users show
        // their projected status. For example, preference "idle" with no activity gives the marker
        // ("idle", null), and later emissions of that same pair return early at the check below.
        val status = if (selected == owner) app.presence.state.value.preference ?: "unknown" else user.status
        val marker = status to user.activity
        if (marker == rendered) return
        rendered = marker
        icon.removeAllViews()
        icon.addView(PresenceVisual.symbol(ui, status, 14), FrameLayout.LayoutParams(ui.dp(14f), ui.dp(14f), Gravity.CENTER))
        label.text = PresenceStatus.label(status)
        label.setTextColor(PresenceVisual.color(status))
        // On the own profile, the description set by ui.action is kept.
        if (selected != owner) statusRow.contentDescription = label.text
        game.text = user.activity?.let { "Playing $it" }.orEmpty()
        game.visibility = if (user.activity.isNullOrBlank()) View.GONE else View.VISIBLE
        GameVisual.decorate(ui, game, user.activity)
    }

    internal fun close() {
        dialog?.dismiss()
        dialog = null
    }

    private fun open() {
        if (!valid() || selected != owner) return
        // Any earlier sheet is dismissed first, so at most one sheet is open.
        close()
        val panel = ui.column().apply { setPaddingRelative(ui.dp(16f), 0, ui.dp(16f), ui.dp(12f)) }
        val header = ui.row().apply { setPaddingRelative(ui.dp(16f), ui.dp(8f), ui.dp(8f), ui.dp(8f)) }
        header.addView(ui.heading("Status", 19), ui.weight())
        header.addView(ui.iconButton("x", "Close Status", 0xFFA3ADC4.toInt(), false) { close() })
        val list = ui.column()
        ui.add(panel, list)
        val rows = linkedMapOf<String, LinearLayout>()
        PresenceStatus.choices.forEach { status ->
            val row = ui.row().apply { setPaddingRelative(ui.dp(10f), ui.dp(10f), ui.dp(10f), ui.dp(10f)) }
            row.addView(FrameLayout(activity).apply { addView(PresenceVisual.symbol(ui, status, 18), FrameLayout.LayoutParams(ui.dp(18f), ui.dp(18f), Gravity.CENTER)) }, ui.params(32, 32))
            row.addView(ui.text(PresenceStatus.label(status), 15, 0xFFF2F5FB.toInt(), true), ui.weight())
            row.addView(ui.icon("check", 18, 0xFF7FA8FF.toInt()).apply { tag = "selected" }, ui.params(24, 24))
            rows[status] = row
            ui.action(row, "Set status to ${PresenceStatus.label(status)}") {
                // Taps are ignored while a selection is busy. The select runs on app.scope, and
                // the sheet closes only if select returned true and the view is still valid.
                if (valid() && !app.presence.state.value.busy) app.scope.launch {
                    if (app.presence.select(status, token!!) && valid()) close()
                }
            }
            ui.add(list, row)
        }
        val error = ui.text("", 13, 0xFFFF8090.toInt(), false)
        error.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        error.setPaddingRelative(ui.dp(10f), ui.dp(8f), ui.dp(10f), 0)
        ui.add(panel, error)
        val current = Dialog(activity).also { dialog = it }
        NativeDialog.show(ui, current, panel, Gravity.BOTTOM, header)
        // Draws the check mark and the selected state for the current preference. While busy, rows
        // are disabled and dimmed, and the progress or error text is shown.
        val observer = scope.launch {
            app.presence.state.collect { snapshot ->
                if (dialog != current || !valid()) return@collect
                rows.forEach { (status, row) ->
                    ui.selected(row, status == snapshot.preference)
                    row.findViewWithTag<View>("selected").visibility = if (status == snapshot.preference) View.VISIBLE else View.INVISIBLE
                    row.isEnabled = !snapshot.busy
                    row.alpha = if (snapshot.busy) .6f else 1f
                }
                // While busy, grey progress text is shown. Otherwise any error is shown in red,
                // and the line is hidden when the text is blank.
                error.text = if (snapshot.busy) "Updating status" else snapshot.error.orEmpty()
                error.visibility = if (error.text.isBlank()) View.GONE else View.VISIBLE
                error.setTextColor(if (snapshot.busy) 0xFFA3ADC4.toInt() else 0xFFFF8090.toInt())
            }
        }
        current.setOnDismissListener {
            observer.cancel()
            // The field is cleared only if it still points to this sheet, so dismissing an older
            // sheet does not drop a newer one.
            if (dialog == current) dialog = null
        }
    }
}
