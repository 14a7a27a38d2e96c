package ir.alrelix.mobile

import android.view.View

object PresenceVisual {
  /**
   * Unrecognised statuses fall back to the grey colour.
   */
  fun color(status: String): Int = when (status) {
    "online" -> 0xFF5CDDB0.toInt()
    "do_not_disturb" -> 0xFFFF8090.toInt()
    "busy" -> 0xFFEFC681.toInt()
    else -> 0xFFA3ADC4.toInt()
  }

  /**
   * A plain dot is never larger than 9.
   */
  fun symbol(ui: DesignSystem, status: String, size: Int): View = when {
    status == "do_not_disturb" -> ui.icon("minus_circle", size, color(status))
    // Only other strings that share the do_not_disturb hash end up as a plain dot.
    status.hashCode() == "do_not_disturb".hashCode() -> ui.dot(color(status), size.coerceAtMost(9))
    else -> ui.icon("circle", size, color(status))
  }
}
