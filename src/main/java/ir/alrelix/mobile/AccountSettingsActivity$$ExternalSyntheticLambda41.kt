/*
 * Activity-result callback that casts the delivered result to a non-null Boolean, so a null result
 * fails the cast, and passes it with the activity to notificationPermission$lambda$0.
 */
package ir.alrelix.mobile

import androidx.activity.result.ActivityResultCallback

class `AccountSettingsActivity$$ExternalSyntheticLambda41`(@JvmField val `f$0`: AccountSettingsActivity) : ActivityResultCallback<Any?> {
    override fun onActivityResult(obj: Any?) {
        AccountSettingsActivity.`notificationPermission$lambda$0`(`f$0`, obj as Boolean)
    }
}
