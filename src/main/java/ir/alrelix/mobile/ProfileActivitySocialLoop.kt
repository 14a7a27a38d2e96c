/*
 * Collects repository social state into the social collector, which renders it and runs deferred
 * reloads.
 */
package ir.alrelix.mobile

internal suspend fun ProfileActivity.collectSocialState() {
    repository.state.collect(ProfileActivitySocialCollector(this))
}
