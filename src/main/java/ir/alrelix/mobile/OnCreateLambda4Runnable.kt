/*
 * Adapts RecordedMediaActivity.onCreateLambda4 to Runnable, passing the captured activity on each
 * run.
 */
package ir.alrelix.mobile

class OnCreateLambda4Runnable(private val activity: RecordedMediaActivity) : Runnable {
    override fun run() = RecordedMediaActivity.onCreateLambda4(activity)
}
