/*
 * Re-checks the account through the app's account service, suspending until validation returns.
 */
package ir.alrelix.mobile

internal suspend fun reconnectValidate(activity: ConnectedActivity) {
    activity.app.account.validate()
}
