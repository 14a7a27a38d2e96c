/*
 * Runnable that calls AuthActivity.resetLambda30 with the activity captured at construction.
 */
package ir.alrelix.mobile

class AuthActivityResetRunnable4(private val activity: AuthActivity) : Runnable {
    override fun run() {
        AuthActivity.resetLambda30(activity)
    }
}
