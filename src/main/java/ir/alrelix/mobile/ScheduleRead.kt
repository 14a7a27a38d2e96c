/*
 * Marks visible social items read after a 250 ms pause, if nothing relevant changed meanwhile.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.AccountSnapshot
import kotlinx.coroutines.delay

internal suspend fun scheduleRead(
    activity: ConnectedActivity,
    token: String,
    peer: String,
) {
    delay(250)
    val account = activity.app.account.state.value as AccountSnapshot
    // The token and peer were captured when scheduling, so a changed session or thread during the
    // wait cancels the read.
    if (token == account.session?.token && peer == activity.threadId && activity.canReadThread()) {
        activity.app.social.markVisibleRead()
    }
}
