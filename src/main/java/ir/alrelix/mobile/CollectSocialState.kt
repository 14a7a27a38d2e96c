/*
 * Routes social state into the activity, suspending until collection ends.
 */
package ir.alrelix.mobile

internal suspend fun ConnectedActivity.collectSocialState() {
    app.social.state.collect(SocialCollector(this))
}
