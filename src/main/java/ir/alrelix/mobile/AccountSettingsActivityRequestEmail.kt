/*
 * Asks app.security to email the pending challenge's address, and throws if there is no challenge.
 */
package ir.alrelix.mobile

internal suspend fun AccountSettingsActivity.requestEmailVerification() {
    app.security.requestEmail(state.challenge!!.address)
}
