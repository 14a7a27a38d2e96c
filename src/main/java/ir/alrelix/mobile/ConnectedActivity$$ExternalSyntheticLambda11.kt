/*
 * Receives activity results and forwards each one, cast to ActivityResult, with the stored
 * activity to `profileViewer$lambda$1`. A null or other-typed result makes the cast throw.
 */
package ir.alrelix.mobile

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback

class `ConnectedActivity$$ExternalSyntheticLambda11`(
    @JvmField val activity: ConnectedActivity
) : ActivityResultCallback<Any?> {
    override fun onActivityResult(result: Any?) {
        ConnectedActivity.`profileViewer$lambda$1`(activity, result as ActivityResult)
    }
}
