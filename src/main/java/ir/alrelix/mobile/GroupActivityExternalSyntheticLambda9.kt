/*
 * Holds an EditText and the activity, and each run passes both, input first, to
 * GroupActivity.searchLambda35.
 */
package ir.alrelix.mobile

import android.widget.EditText

class GroupActivityExternalSyntheticLambda9(
    val input: EditText,
    val activity: GroupActivity,
) : Runnable {
    override fun run() {
        GroupActivity.searchLambda35(this.input, this.activity)
    }
}
