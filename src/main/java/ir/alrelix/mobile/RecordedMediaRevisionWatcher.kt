/*
 * On every image change, revokes the screen if the app's post-access revision no longer matches
 * the activity's.
 */
package ir.alrelix.mobile

internal class RecordedMediaRevisionWatcher(private val activity: RecordedMediaActivity) {
    suspend operator fun invoke() {
        activity.app.images.changes.collect {
            if (activity.app.postAccessRevision != activity.revision) activity.revoke()
        }
    }
}
