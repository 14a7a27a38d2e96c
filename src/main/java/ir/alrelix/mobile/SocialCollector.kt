/*
 * Stores each emitted social snapshot on the activity, then redraws.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.SocialSnapshot

import kotlinx.coroutines.flow.FlowCollector

internal class SocialCollector(
    private val activity: ConnectedActivity,
) : FlowCollector<SocialSnapshot> {
    override suspend fun emit(value: SocialSnapshot) {
        // This is set before render so the redraw reflects this value.
        activity.socialSnapshot = value
        activity.render()
    }
}
