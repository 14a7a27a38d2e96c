/*
 * Runnable that passes the activity and its two captured EditText fields to
 * AuthActivity.registrationLambda20, in the same order.
 */
package ir.alrelix.mobile

import android.widget.EditText

class AuthActivityRegistrationRunnable(
    private val activity: AuthActivity,
    private val first: EditText,
    private val second: EditText
) : Runnable {
    override fun run() {
        AuthActivity.registrationLambda20(activity, first, second)
    }
}
