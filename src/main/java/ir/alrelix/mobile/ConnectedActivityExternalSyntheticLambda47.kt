/*
 * Binds an activity, a scope, an edit field, a text view and a room summary, and passes them to
 * passwordRoomLambda252 when run.
 */
package ir.alrelix.mobile

import android.widget.EditText
import android.widget.TextView
import ir.alrelix.mobile.model.RoomActionScope
import ir.alrelix.mobile.model.RoomSummary

class ConnectedActivityExternalSyntheticLambda47(
    val activity: ConnectedActivity,
    val scope: RoomActionScope,
    val text: EditText,
    val view: TextView,
    val summary: RoomSummary
) : Runnable {
    /**
     * The two views are stored as references, not as copies of their text.
     */
    override fun run() {
        ConnectedActivity.passwordRoomLambda252(this.activity, this.scope, this.text, this.view, this.summary)
    }
}
