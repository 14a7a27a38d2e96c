/*
 * Renders each social snapshot, then runs a pending reload once a snapshot shows neither loading
 * nor profile work.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.SocialSnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class ProfileActivitySocialCollector(
    private val activity: ProfileActivity
) : FlowCollector<SocialSnapshot> {
    override suspend fun emit(value: SocialSnapshot) {
        activity.render(value)
        if (activity.refreshPending && !value.loading && !value.profileBusy) {
            // The flag is cleared before reloading so that later idle snapshots do not reload
            // again.
            activity.refreshPending = false
            activity.reload()
        }
    }
}
