/*
 * Runnable that passes the activity and its two captured EditText fields to
 * AuthActivity.resetLambda27, in the same order.
 */
package ir.alrelix.mobile

import android.widget.EditText

class AuthActivityResetRunnable(
    private val activity: AuthActivity,
    private val first: EditText,
    private val second: EditText
) : Runnable {
    override fun run() {
        AuthActivity.resetLambda27(activity, first, second)
    }
}
