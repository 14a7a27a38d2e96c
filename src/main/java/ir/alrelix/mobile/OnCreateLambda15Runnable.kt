/*
 * Adapts RecordedMediaActivity.onCreateLambda15 to Runnable, passing the captured activity on each
 * run.
 */
package ir.alrelix.mobile

class OnCreateLambda15Runnable(private val activity: RecordedMediaActivity) : Runnable {
    override fun run() = RecordedMediaActivity.onCreateLambda15(activity)
}
