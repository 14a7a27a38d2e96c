/*
 * Activity-result callback that passes the possibly null picked Uri and its activity to
 * pickerLambda0.
 */
package ir.alrelix.mobile

import android.net.Uri
import androidx.activity.result.ActivityResultCallback

class RoomMusicUploadActivityPickerResultCallback(private val activity: RoomMusicUploadActivity) : ActivityResultCallback<Uri?> {
    override fun onActivityResult(result: Uri?) {
        pickerLambda0(activity, result)
    }
}
