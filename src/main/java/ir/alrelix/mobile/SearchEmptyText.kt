/*
 * Reloads the repository with an explicitly empty query string.
 */
package ir.alrelix.mobile

class SearchEmptyText(private val activity: GroupActivity) {
    suspend fun run() {
        activity.repo.load(query = "")
    }
}
