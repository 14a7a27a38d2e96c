/*
 * Requests recovery through onboarding with the email field's text; throws if email is null.
 */
package ir.alrelix.mobile

internal suspend fun AuthActivity.recoveryRequest() {
    app.onboarding.requestRecovery(email!!.text.toString())
}
