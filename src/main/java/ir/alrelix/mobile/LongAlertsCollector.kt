/*
 * Uses each emitted Long only as a trigger to clear the key and re-render the alerts page.
 */
package ir.alrelix.mobile

import kotlinx.coroutines.flow.FlowCollector

internal class LongAlertsCollector(private val activity: AccountSettingsActivity) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        if (activity.page == "alerts") {
            activity.key = ""
            activity.render()
        }
    }
}
