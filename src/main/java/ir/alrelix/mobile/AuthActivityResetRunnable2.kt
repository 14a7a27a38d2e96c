/*
 * Runnable that calls AuthActivity.resetLambda28 with the activity captured at construction.
 */
package ir.alrelix.mobile

class AuthActivityResetRunnable2(private val activity: AuthActivity) : Runnable {
    override fun run() {
        AuthActivity.resetLambda28(activity)
    }
}
