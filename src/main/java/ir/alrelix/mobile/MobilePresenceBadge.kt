/*
 * Shows a small phone icon only while the merged presence marks the user online on mobile and the
 * signed-in session token still matches the one seen at construction. While attached and the
 * activity is started, it collects app.presence.state and recomputes visibility on each emission.
 * The lifecycle observer restarts collection on start, cancels it on stop and cancels the whole
 * scope on destroy.
 */
package ir.alrelix.mobile

import android.view.Gravity
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import ir.alrelix.mobile.data.AccountSnapshot
import ir.alrelix.mobile.model.PublicUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

internal class MobilePresenceBadge(
    private val activity: ComponentActivity,
    private val ui: DesignSystem,
    private val baseline: PublicUser
) : FrameLayout(activity) {
    private val app get() = activity.application as NativeApplication
    /**
     * Captured once, so after a sign-out or account switch this instance stays hidden.
     */
    private val token = (app.account.state.value as AccountSnapshot).session?.token
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var job: Job? = null
    private val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_START -> observe()
            Lifecycle.Event.ON_STOP -> job?.cancel()
            Lifecycle.Event.ON_DESTROY -> scope.cancel()
            else -> Unit
        }
    }

    init {
        addView(
            ui.icon("smartphone", 16, 0xFF7FA8FF.toInt()),
            LayoutParams(ui.dp(16f), ui.dp(16f), Gravity.CENTER)
        )
        contentDescription = activity.getString(R.string.presence_mobile)
        tooltipText = contentDescription
        // Sets the initial visibility before any presence emission arrives.
        update()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        activity.lifecycle.addObserver(observer)
        // An activity that is already started sends no new ON_START, so collection begins here.
        if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) observe()
    }

    override fun onDetachedFromWindow() {
        job?.cancel()
        activity.lifecycle.removeObserver(observer)
        super.onDetachedFromWindow()
    }

    private fun observe() {
        // Both attaching and ON_START call this, and cancelling first keeps only one collector.
        job?.cancel()
        job = scope.launch {
            app.presence.state.collect {
                update()
            }
        }
    }

    fun update() {
        val currentToken = (app.account.state.value as AccountSnapshot).session?.token
        // The session check comes first, so a changed token hides the badge whatever the presence
        // says.
        visibility = if (currentToken != token || !app.presence.merge(baseline).onlineOnMobile) {
            GONE
        } else {
            VISIBLE
        }
    }
}
