/*
 * Suspending AuthActivity extension that waits while app.onboarding loads its policy.
 */
package ir.alrelix.mobile

internal suspend fun AuthActivity.loadVerificationPolicy() {
    app.onboarding.loadPolicy()
}
