/*
 * On each profile media snapshot, refreshes the activity's profile images, but only while the
 * profile page is shown; the snapshot itself is unused.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.ProfileMediaSnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class ProfileMediaCollector(private val activity: AccountSettingsActivity) : FlowCollector<ProfileMediaSnapshot> {
    override suspend fun emit(value: ProfileMediaSnapshot) {
        if (activity.page == "profile") activity.profileImages.update()
    }
}
