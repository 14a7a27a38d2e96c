/*
 * Forwards each checked-change event, with the captured write function, the button and its new
 * state, to toggleLambda37Lambda36.
 */
package ir.alrelix.mobile

import android.widget.CompoundButton

class SettingsActivityExternalSyntheticLambda48(
    private val activity: SettingsActivity,

    private val write: Function1<Any?, Any?>
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, checked: Boolean) {
        activity.toggleLambda37Lambda36(write, button, checked)
    }
}
