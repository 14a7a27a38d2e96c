/*
 * Suspends while onboarding retries the reset; it adds no logic of its own.
 */
package ir.alrelix.mobile

internal suspend fun AuthActivity.retryReset() {
    app.onboarding.retryReset()
}
