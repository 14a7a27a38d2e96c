/*
 * On each native call snapshot, stops the test if any active media exists. It then updates the
 * dock with the snapshot and the current media grant, and redraws the people list and then the
 * routes.
 */
package ir.alrelix.mobile

import kotlinx.coroutines.flow.FlowCollector

internal class AudioSettingsActivityOnStart21(private val activity: AudioSettingsActivity) : FlowCollector<NativeCallSnapshot> {

    override suspend fun emit(nativeCallSnapshot: NativeCallSnapshot) {
        if (activity.app.activeMedia.value != null) {
            activity.stopTest()
        }
        activity.dock.update(nativeCallSnapshot, activity.app.mediaGrant.value)
        activity.updatePeople()
        activity.updateRoutes()
    }
}
