/*
 * Captures an activity, a room summary, an edit field and a string, then calls roomLambda50 with
 * them in that order when run.
 */
package ir.alrelix.mobile

import android.widget.EditText
import ir.alrelix.mobile.model.RoomSummary

class ConnectedActivityExternalSyntheticLambda5(
    val activity: ConnectedActivity,
    val summary: RoomSummary,
    val text: EditText,
    val value: String
) : Runnable {
    override fun run() {
        ConnectedActivity.roomLambda50(this.activity, this.summary, this.text, this.value)
    }
}
