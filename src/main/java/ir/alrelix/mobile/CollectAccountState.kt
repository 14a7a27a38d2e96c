/*
 * Routes account state into the activity, suspending until collection ends.
 */
package ir.alrelix.mobile

internal suspend fun ConnectedActivity.collectAccountState() {
    app.account.state.collect(AccountCollector(this))
}
