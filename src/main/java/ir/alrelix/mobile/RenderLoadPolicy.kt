/*
 * Suspends while onboarding loads its policy; nothing is returned here.
 */
package ir.alrelix.mobile

internal suspend fun AuthActivity.renderLoadPolicy() {
    app.onboarding.loadPolicy()
}
