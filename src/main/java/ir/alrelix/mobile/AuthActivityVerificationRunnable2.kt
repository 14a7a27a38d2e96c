/*
 * Runnable that calls AuthActivity.verificationLambda23 with the activity captured at
 * construction.
 */
package ir.alrelix.mobile

class AuthActivityVerificationRunnable2(private val activity: AuthActivity) : Runnable {
    override fun run() {
        AuthActivity.verificationLambda23(activity)
    }
}
