/*
 * Passes a name and code to the account service's login.
 */
package ir.alrelix.mobile

internal suspend fun ConnectedActivity.submitLogin(name: String, code: String) {
    app.account.login(name, code)
}
