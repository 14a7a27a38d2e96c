/*
 * Runnable that calls AuthActivity.recoveryLambda26 with the activity captured at construction.
 */
package ir.alrelix.mobile

class AuthActivityRecoveryRunnable(private val activity: AuthActivity) : Runnable {
    override fun run() {
        AuthActivity.recoveryLambda26(activity)
    }
}
