/*
 * Activity result callback that passes the picked URI list, whose entries may be null, with the
 * activity to pickerResult.
 */
package ir.alrelix.mobile

import android.net.Uri
import androidx.activity.result.ActivityResultCallback

class PickerResultCallback(private val activity: CreatePostActivity) : ActivityResultCallback<List<Uri?>> {
    override fun onActivityResult(uris: List<Uri?>) = pickerResult(activity, uris)
}
