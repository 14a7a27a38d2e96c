/*
 * Watches account state and, on any emission where owned() is false, calls release() and then
 * finish() on the activity.
 */
package ir.alrelix.mobile

internal class RecordedMediaAccountWatcher(private val activity: RecordedMediaActivity) {
    suspend operator fun invoke() {
        activity.app.account.state.collect {
            if (!activity.owned()) {
                activity.release()
                activity.finish()
            }
        }
    }
}
