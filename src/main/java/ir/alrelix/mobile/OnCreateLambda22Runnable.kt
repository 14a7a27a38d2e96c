/*
 * Adapts RecordedMediaActivity.onCreateLambda22 to Runnable, passing the captured activity on each
 * run.
 */
package ir.alrelix.mobile

class OnCreateLambda22Runnable(private val activity: RecordedMediaActivity) : Runnable {
    override fun run() = RecordedMediaActivity.onCreateLambda22(activity)
}
