/*
 * Builds a strip that mirrors a native call snapshot and a room media grant. Each update either
 * hides the strip or fills in the grant's name, a status line and its color, and changes the icons
 * on the retry, mic and deafen buttons. Those buttons forward named requests to the
 * CallActionController. Tapping the label column runs returnToRoom. The strip starts hidden and
 * only update can show it.
 */
package ir.alrelix.mobile

import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import ir.alrelix.mobile.call.CallActionController
import ir.alrelix.mobile.data.RoomMediaGrant

class SettingsCallDock(
  private val ui: DesignSystem,
  private val actions: CallActionController,
  compact: Boolean = false,
  returnToRoom: () -> Unit,
) {
  val view = ui.row().apply {
    setPaddingRelative(ui.dp(12f), ui.dp(4f), ui.dp(12f), ui.dp(4f))
    setBackgroundColor(0xFF0D1220.toInt())
  }
  private val labels = ui.column()
  private val title = ui.text("", 13, 0xFFF2F5FB.toInt(), true).apply {
    maxLines = 1
    ellipsize = TextUtils.TruncateAt.END
  }
  private val status = ui.text("", 12, 0xFFA3ADC4.toInt(), false).apply {
    maxLines = 2
    ellipsize = TextUtils.TruncateAt.END
  }
  private val mic = ui.iconButton("mic_off", "Unmute microphone", 0xFFEFC681.toInt(), false) { actions.request("ir.alrelix.native.MUTE") }
  private val deafen = ui.iconButton("headphones", "Deafen", 0xFFF2F5FB.toInt(), false) { actions.request("ir.alrelix.native.DEAFEN") }
  private val retry = ui.iconButton("refresh_cw", "Connect direct voice", 0xFF7FA8FF.toInt(), false) { actions.request("ir.alrelix.native.CONNECT") }
  /**
   * Holds the last snapshot rendered, with speaking cleared, together with its grant, so that
   * update can skip repeated states.
   */
  private var rendered: Pair<NativeCallSnapshot, RoomMediaGrant?>? = null

  init {
    labels.addView(title)
    labels.addView(status)
    ui.action(labels, "Back to Zand") { returnToRoom() }
    // In compact mode the label column is never attached, so only the three buttons show, with no
    // padding.
    if (compact) {
      view.setPaddingRelative(0, 0, 0, 0)
    } else {
      view.addView(labels, ui.weight())
    }
    view.addView(retry)
    view.addView(mic)
    view.addView(deafen)
    view.visibility = View.GONE
  }

  fun update(call: NativeCallSnapshot, grant: RoomMediaGrant?) {
    // Speaker state changes often; keep it out of the duplicate-render check.
    val next = call.copy(speaking = emptySet()) to grant
    if (rendered == next) return
    rendered = next
    // The strip needs a grant, plus either a call that is not idle or a "dm" grant. For example,
    // an idle call with a dm grant still shows so the user can retry.
    view.visibility = if (grant != null && (call.status != "idle" || grant.kind == "dm")) View.VISIBLE else View.GONE
    if (view.visibility == View.GONE) return
    // Reaching this line means grant is non-null, because a null grant already made the strip GONE
    // and returned.
    title.text = grant!!.name
    // Retry appears only for dm grants whose call is idle or failed.
    retry.visibility = if (grant.kind == "dm" && call.status in setOf("idle", "failed")) View.VISIBLE else View.GONE
    // An error message overrides every status label, and a moderator mute outranks the connection
    // state.
    status.text = call.error ?: when {
      call.moderatorMuted -> "Muted by moderator"
      call.status == "connected" -> "Voice connected"
      call.status == "recovering" -> "Reconnecting voice"
      call.status == "failed" -> "Voice disconnected"
      else -> "Connecting voice"
    }
    status.setTextColor(
      when {
        call.error != null -> 0xFFFF8090.toInt()
        call.status == "connected" && !call.moderatorMuted -> 0xFF5CDDB0.toInt()
        else -> 0xFFEFC681.toInt()
      },
    )
    // The icon and color follow whether the microphone may publish under a moderator mute, while
    // the label follows only the user's own muted intent.
    updateButton(mic, if (!call.intent.canPublishMicrophone(call.moderatorMuted)) "mic_off" else "mic", if (call.intent.muted) "Unmute microphone" else "Mute microphone", if (call.intent.canPublishMicrophone(call.moderatorMuted)) 0xFFF2F5FB.toInt() else 0xFFEFC681.toInt())
    // The mic button is disabled only when the moderator has muted the user and the user is also
    // self-muted.
    mic.isEnabled = !call.moderatorMuted || !call.intent.muted
    updateButton(deafen, if (call.intent.deafened) "headphone_off" else "headphones", if (call.intent.deafened) "Undeafen" else "Deafen", if (call.intent.deafened) 0xFFEFC681.toInt() else 0xFFF2F5FB.toInt())
  }

  /**
   * Replaces the button's content with one centered 20dp icon and uses the same label for both the
   * accessibility description and the tooltip.
   */
  private fun updateButton(button: FrameLayout, icon: String, label: String, color: Int) {
    button.removeAllViews()
    button.addView(ui.icon(icon, 20, color), FrameLayout.LayoutParams(ui.dp(20f), ui.dp(20f), Gravity.CENTER))
    button.contentDescription = label
    button.tooltipText = label
  }
}
