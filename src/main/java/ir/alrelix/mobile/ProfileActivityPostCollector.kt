/*
 * Re-renders the profile on each post-state change, ignoring the emitted posts and rendering the
 * repository's current social state instead.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.PostSnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class ProfileActivityPostCollector(
    private val activity: ProfileActivity
) : FlowCollector<PostSnapshot> {
    override suspend fun emit(value: PostSnapshot) {
        activity.render(activity.repository.state.value)
    }
}
