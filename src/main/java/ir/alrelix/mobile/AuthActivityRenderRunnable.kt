/*
 * Runnable that calls AuthActivity.renderLambda7 with the activity captured at construction.
 */
package ir.alrelix.mobile

class AuthActivityRenderRunnable(private val activity: AuthActivity) : Runnable {
    override fun run() {
        AuthActivity.renderLambda7(activity)
    }
}
