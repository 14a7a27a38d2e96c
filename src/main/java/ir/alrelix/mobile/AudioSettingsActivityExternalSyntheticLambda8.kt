/*
 * Activity-result callback that passes the Boolean result, with the captured activity, to
 * AudioSettingsActivity's permission helper.
 */
package ir.alrelix.mobile

import androidx.activity.result.ActivityResultCallback

class AudioSettingsActivityExternalSyntheticLambda8(@JvmField val activity: AudioSettingsActivity) : ActivityResultCallback<Boolean> {

    override fun onActivityResult(result: Boolean) {
        AudioSettingsActivity.`permission$lambda$0`(activity, result)
    }
}
