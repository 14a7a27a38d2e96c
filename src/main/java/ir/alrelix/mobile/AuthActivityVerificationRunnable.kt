/*
 * Runnable that calls AuthActivity.verificationLambda22 with the activity captured at
 * construction.
 */
package ir.alrelix.mobile

class AuthActivityVerificationRunnable(private val activity: AuthActivity) : Runnable {
    override fun run() {
        AuthActivity.verificationLambda22(activity)
    }
}
