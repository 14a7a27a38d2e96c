/*
 * Adapts RecordedMediaActivity.onCreateLambda5 to Runnable, passing the captured activity on each
 * run.
 */
package ir.alrelix.mobile

class OnCreateLambda5Runnable(private val activity: RecordedMediaActivity) : Runnable {
    override fun run() = RecordedMediaActivity.onCreateLambda5(activity)
}
