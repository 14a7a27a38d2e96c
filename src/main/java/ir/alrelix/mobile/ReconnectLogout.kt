/*
 * Logs out the current account through the app's account object.
 */
package ir.alrelix.mobile

internal suspend fun reconnectLogout(activity: ConnectedActivity) {
    activity.app.account.logout()
}
