/*
 * Activity-result callback that passes the Boolean result, with the captured activity, to
 * AudioSettingsActivity's bluetooth helper.
 */
package ir.alrelix.mobile

import androidx.activity.result.ActivityResultCallback

class AudioSettingsActivityExternalSyntheticLambda9(@JvmField val activity: AudioSettingsActivity) : ActivityResultCallback<Boolean> {

    override fun onActivityResult(result: Boolean) {
        AudioSettingsActivity.`bluetooth$lambda$1`(activity, result)
    }
}
