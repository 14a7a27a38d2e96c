/*
 * Asks the social layer for older messages and takes no arguments.
 */
package ir.alrelix.mobile

internal class OlderMessagesTask(private val activity: ConnectedActivity) {
    suspend fun execute() {
        activity.app.social.olderMessages()
    }
}
