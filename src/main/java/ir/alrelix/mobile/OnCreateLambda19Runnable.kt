/*
 * Adapts RecordedMediaActivity.onCreateLambda19 to Runnable, passing the captured activity on each
 * run.
 */
package ir.alrelix.mobile

class OnCreateLambda19Runnable(private val activity: RecordedMediaActivity) : Runnable {
    override fun run() = RecordedMediaActivity.onCreateLambda19(activity)
}
