/*
 * Check-change listener that forwards the captured activity and change callback, the toggled
 * button and its new state to AudioSettingsActivity's toggle helper.
 */
package ir.alrelix.mobile

import android.widget.CompoundButton

class AudioSettingsActivityExternalSyntheticLambda13(
    @JvmField val activity: AudioSettingsActivity,
    @JvmField val change: (Boolean) -> Unit,
) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        AudioSettingsActivity.`toggle$lambda$24`(activity, change, button, isChecked)
    }
}
