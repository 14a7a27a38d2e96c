/*
 * Each background-notice snapshot clears the activity's key and re-renders if the alerts page is
 * showing; the snapshot's contents are never read.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.notifications.BackgroundNoticeSnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class BackgroundNoticeCollector(private val activity: AccountSettingsActivity) : FlowCollector<BackgroundNoticeSnapshot> {
    override suspend fun emit(value: BackgroundNoticeSnapshot) {
        if (activity.page == "alerts") {
            activity.key = ""
            activity.render()
        }
    }
}
