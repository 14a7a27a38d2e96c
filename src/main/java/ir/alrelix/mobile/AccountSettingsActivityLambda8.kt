/*
 * Checked-change listener holding the activity and a Boolean callback; each toggle forwards the
 * activity, callback, button and new checked state to alertsToggleLambda50Lambda49.
 */
package ir.alrelix.mobile

import android.widget.CompoundButton

class AccountSettingsActivityLambda8(private val `activity`: AccountSettingsActivity, private val
    `function`: (Boolean) -> Unit) : CompoundButton.OnCheckedChangeListener {
  override fun onCheckedChanged(button: CompoundButton?, checked: Boolean) =
      AccountSettingsActivity.alertsToggleLambda50Lambda49(activity, function, button, checked)
}
