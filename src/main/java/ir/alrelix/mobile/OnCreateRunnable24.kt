/*
 * Runnable that calls onCreateLambda24 with the captured activity whenever it is run.
 */
package ir.alrelix.mobile

class OnCreateRunnable24(private val activity: CreatePostActivity) : Runnable {
    override fun run() = onCreateLambda24(activity)
}
