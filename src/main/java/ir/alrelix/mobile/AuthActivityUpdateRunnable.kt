/*
 * Runnable that calls AuthActivity.updateLambda31 with the activity captured at construction.
 */
package ir.alrelix.mobile

class AuthActivityUpdateRunnable(private val activity: AuthActivity) : Runnable {
    override fun run() {
        AuthActivity.updateLambda31(activity)
    }
}
