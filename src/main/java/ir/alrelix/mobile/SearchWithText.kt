/*
 * Reloads the repository filtered by the text passed at construction.
 */
package ir.alrelix.mobile

class SearchWithText(private val activity: GroupActivity, private val text: String) {
    suspend fun run() {
        activity.repo.load(query = text)
    }
}
