/*
 * Logs out only while the current session still holds the captured token.
 */
package ir.alrelix.mobile

internal class SignOutTask(
    private val activity: ConnectedActivity,
    private val token: String,
) {
    suspend fun execute() {
        if (activity.app.account.state.value.session?.token == token) activity.app.account.logout()
    }
}
