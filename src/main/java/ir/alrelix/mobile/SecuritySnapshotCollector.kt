/*
 * Stores each security snapshot on the activity before rendering, so render reads the latest
 * state.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.SecuritySnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class SecuritySnapshotCollector(private val activity: AccountSettingsActivity) : FlowCollector<SecuritySnapshot> {
    override suspend fun emit(value: SecuritySnapshot) {
        activity.state = value
        activity.render()
    }
}
