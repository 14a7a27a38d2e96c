/*
 * Suspending AuthActivity extension that hands a registration resend to app.onboarding.
 */
package ir.alrelix.mobile

internal suspend fun AuthActivity.resendVerification() {
    app.onboarding.resendRegistration()
}
