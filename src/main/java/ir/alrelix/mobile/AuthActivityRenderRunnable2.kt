/*
 * Runnable that calls AuthActivity.renderLambda12 with the activity captured at construction.
 */
package ir.alrelix.mobile

class AuthActivityRenderRunnable2(private val activity: AuthActivity) : Runnable {
    override fun run() {
        AuthActivity.renderLambda12(activity)
    }
}
