/*
 * Maps game names to drawable names and shows that drawable, 20dp square, as a TextView's start
 * compound drawable.
 */
package ir.alrelix.mobile

import android.widget.TextView

object GameVisual {
    /**
     * Matching ignores surrounding spaces and case, e.g. " CS2 " gives "cs2"; unknown names give
     * "gamepad".
     */
    fun icon(name: String) = when (name.trim().lowercase()) {
        "valorant" -> "valorant"
        "league of legends", "league-of-legends" -> "league"
        "counter strike 2", "counter-strike 2", "counter-strike-2", "cs2" -> "cs2"
        else -> "gamepad"
    }

    fun decorate(ui: DesignSystem, text: TextView, name: String?) {
        // Null or blank names clear the start slot; the other three slots are always cleared. Only
        // the gamepad drawable is tinted.
        val kind = name?.takeIf(String::isNotBlank)?.let(::icon)
        text.setCompoundDrawablesRelative(
            kind?.let { drawable -> ui.activity.getDrawable(ui.activity.resources.getIdentifier(drawable, "drawable", ui.activity.packageName))?.mutate()?.apply {
                if (drawable == "gamepad") setTint(0xFF7FA8FF.toInt())
                setBounds(0, 0, ui.dp(20f), ui.dp(20f))
            } },
            null,
            null,
            null,
        )
        text.compoundDrawablePadding = ui.dp(8f)
    }
}
