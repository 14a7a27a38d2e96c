/*
 * On each sync-state emission, clears the activity's key and redraws the alerts page; emissions
 * arriving while another page is shown are ignored.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.AccountSyncState
import kotlinx.coroutines.flow.FlowCollector

internal class AccountSyncStateCollector(private val activity: AccountSettingsActivity) : FlowCollector<AccountSyncState> {
    override suspend fun emit(value: AccountSyncState) {
        if (activity.page == "alerts") {
            activity.key = ""
            activity.render()
        }
    }
}
