/*
 * Binds an activity, an edit field and a string, then runs threadPageLambda121 with them in that
 * order.
 */
package ir.alrelix.mobile

import android.widget.EditText

class ConnectedActivityExternalSyntheticLambda72(
    val activity: ConnectedActivity,
    val text: EditText,
    val value: String
) : Runnable {
    override fun run() {
        ConnectedActivity.threadPageLambda121(this.activity, this.text, this.value)
    }
}
