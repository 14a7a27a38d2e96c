/*
 * Runnable that calls AuthActivity.renderLambda13 with the activity captured at construction.
 */
package ir.alrelix.mobile

class AuthActivityRenderRunnable3(private val activity: AuthActivity) : Runnable {
    override fun run() {
        AuthActivity.renderLambda13(activity)
    }
}
