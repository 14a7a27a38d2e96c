/*
 * Adapts onCreateLambda23 to a no-argument function that returns its result for the captured
 * activity.
 */
package ir.alrelix.mobile

class OnCreateLambda23Function(private val activity: RecordedMediaActivity) : () -> kotlin.Any? {
    override fun invoke() = RecordedMediaActivity.onCreateLambda23(activity)
}
