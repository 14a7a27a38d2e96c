/*
 * Runnable that calls onCreateLambda5 with the captured activity whenever it is run.
 */
package ir.alrelix.mobile

class OnCreateRunnable5(private val activity: CreatePostActivity) : Runnable {
    override fun run() = onCreateLambda5(activity)
}
