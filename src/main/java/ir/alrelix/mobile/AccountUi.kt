/*
 * Builds a labelled password field with a trailing eye button that switches the text between
 * masked and visible while keeping the cursor and selection.
 */
package ir.alrelix.mobile

import android.text.InputFilter
import android.text.InputType
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

object AccountUi {
    fun password(ui: DesignSystem, parent: LinearLayout, label: String): EditText {
        ui.add(parent, ui.text(label, 13, 0xFFA3ADC4.toInt(), true))
        ui.gap(parent, 8)
        val row = ui.row()
        val input = ui.input(label, false)
        input.contentDescription = label
        input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        input.typeface = ui.normal
        // Turns off view state saving, so the password text is not restored from saved instance
        // state.
        input.isSaveEnabled = false
        input.filters = arrayOf(InputFilter.LengthFilter(128))
        row.addView(input, ui.weight())
        var visible = false
        // lateinit lets the click lambda refer to the button it is passed to.
        lateinit var eye: FrameLayout
        eye = ui.iconButton("eye", "Show ${label.lowercase()}", 0xFFA3ADC4.toInt(), false) {
            visible = !visible
            // Changing inputType resets the cursor, so the selection is saved first and restored
            // afterwards, clamped to the text length.
            val start = input.selectionStart
            val end = input.selectionEnd
            input.inputType = InputType.TYPE_CLASS_TEXT or if (visible) InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD else InputType.TYPE_TEXT_VARIATION_PASSWORD
            // Reapplies the typeface, since changing the input type can switch the field to a
            // monospace font.
            input.typeface = ui.normal
            input.setSelection(start.coerceIn(0, input.text.length), end.coerceIn(0, input.text.length))
            val description = (if (visible) "Hide " else "Show ") + label.lowercase()
            eye.contentDescription = description
            eye.tooltipText = description
            eye.isSelected = visible
            (eye.getChildAt(0) as ImageView).apply {
                setImageResource(if (visible) R.drawable.eye_off else R.drawable.eye)
                setColorFilter(if (visible) 0xFF7FA8FF.toInt() else 0xFFA3ADC4.toInt())
            }
        }; row.addView(eye); ui.add(parent, row); ui.gap(parent, 18)
        return input
    }
}
