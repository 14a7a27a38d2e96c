/*
 * Suspends while app.account validates; no result is read or shown here.
 */
package ir.alrelix.mobile

suspend fun ConnectedActivity.validateEmail() {
    app.account.validate()
}
