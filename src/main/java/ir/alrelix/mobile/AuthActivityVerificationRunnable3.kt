/*
 * Runnable that calls AuthActivity.verificationLambda24 with the activity captured at
 * construction.
 */
package ir.alrelix.mobile

class AuthActivityVerificationRunnable3(private val activity: AuthActivity) : Runnable {
    override fun run() {
        AuthActivity.verificationLambda24(activity)
    }
}
