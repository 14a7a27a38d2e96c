/*
 * Watches account snapshots. On each one, if the activity no longer passes owns(), it stops the
 * test and finishes the activity; the snapshot's contents are never read.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.AccountSnapshot

import kotlinx.coroutines.flow.FlowCollector

internal class AudioSettingsActivityOnStart11(private val activity: AudioSettingsActivity) : FlowCollector<AccountSnapshot> {

    override suspend fun emit(snapshot: AccountSnapshot) {
        if (!activity.owns()) {
            activity.stopTest()
            activity.finish()
        }
    }
}
