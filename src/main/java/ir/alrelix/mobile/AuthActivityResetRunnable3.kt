/*
 * Runnable that calls AuthActivity.resetLambda29 with the activity captured at construction.
 */
package ir.alrelix.mobile

class AuthActivityResetRunnable3(private val activity: AuthActivity) : Runnable {
    override fun run() {
        AuthActivity.resetLambda29(activity)
    }
}
