/*
 * Reloads the repository using the default arguments of load.
 */
package ir.alrelix.mobile

class SearchAll(private val activity: GroupActivity) {
    suspend fun run() {
        activity.repo.load()
    }
}
