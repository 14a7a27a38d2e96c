/*
 * Seek bar listener that shows the live position as a percent label and commits a value only when
 * the user releases the bar.
 */
package ir.alrelix.mobile

import android.widget.SeekBar
import android.widget.TextView

class AudioSettingsActivitySlider1 internal constructor(
    private val amount: TextView,
    private val activity: AudioSettingsActivity,
    private val change: (Float) -> Unit,
) : SeekBar.OnSeekBarChangeListener {

    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // The raw progress is shown as is, so 40 displays as "40%".
        amount.text = "$progress%"
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        if (activity.owns() && !activity.busy) {
            // Progress is divided by 100, so a release at 75 sends 0.75.
            change(seekBar.progress / 100.0f)
        }
    }
}
