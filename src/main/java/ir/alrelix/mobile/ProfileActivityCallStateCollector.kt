/*
 * Pushes each call snapshot to the dock together with the current media grant.
 */
package ir.alrelix.mobile

import kotlinx.coroutines.flow.FlowCollector

internal class ProfileActivityCallStateCollector(private val activity: ProfileActivity) : FlowCollector<NativeCallSnapshot> {
    override suspend fun emit(value: NativeCallSnapshot) {
        activity.dock.update(value, activity.app.mediaGrant.value)
    }
}
