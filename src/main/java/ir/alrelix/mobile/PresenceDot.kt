/*
 * Draws a 12 dp status symbol for one user, built from app.presence merged with the baseline
 * PublicUser. It follows app.presence.state only while attached and while the activity is started,
 * using a lifecycle observer. It rebuilds its child view only when the status string changes. It
 * stays tied to the session token read at construction and hides itself once the current token
 * differs.
 */
package ir.alrelix.mobile

import android.view.Gravity
import android.widget.FrameLayout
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
import kotlinx.coroutines.launch

class PresenceDot(
  private val activity: ComponentActivity,
  private val ui: DesignSystem,
  private val baseline: PublicUser
) : FrameLayout(activity) {
  private val app get() = activity.application as NativeApplication
  private val token = app.account.state.value.session?.token
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  private var job: Job? = null
  private var shown = ""
  /**
   * ON_DESTROY cancels the scope for good, so later observe calls launch jobs that never run.
   */
  private val lifecycle = LifecycleEventObserver { _, event ->
    when (event) {
      Lifecycle.Event.ON_START -> observe()
      Lifecycle.Event.ON_STOP -> job?.cancel()
      Lifecycle.Event.ON_DESTROY -> {
        job?.cancel()
        scope.cancel()
      }
      else -> Unit
    }
  }

  init {
    ui.surface(this, 0xFF070A12.toInt(), 16, 0)
    update()
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    activity.lifecycle.addObserver(lifecycle)
    // addObserver also replays ON_START when the activity is already started, so observe can run
    // twice here; the cancel at the start of observe leaves one collector.
    if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) observe()
  }

  override fun onDetachedFromWindow() {
    job?.cancel()
    activity.lifecycle.removeObserver(lifecycle)
    super.onDetachedFromWindow()
  }

  private fun observe() {
    job?.cancel()
    job = scope.launch {
      app.presence.state.collect {
        // Example: after sign-out the session token no longer matches the captured one and the dot
        // goes GONE.
        if (app.account.state.value.session?.token == token) update() else visibility = GONE
      }
    }
  }

  private fun update() {
    val status = app.presence.merge(baseline).status
    if (status == shown) return
    shown = status
    removeAllViews()
    addView(PresenceVisual.symbol(ui, status, 12), LayoutParams(ui.dp(12f), ui.dp(12f), Gravity.CENTER))
    contentDescription = PresenceStatus.label(status)
  }
}
