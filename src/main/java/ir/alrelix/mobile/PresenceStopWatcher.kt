/*
 * Stops the manual activity when presence is appear_offline while a game is set, using the current
 * session token; if there is no token, nothing happens.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.PresenceSnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class PresenceStopWatcher(private val application: NativeApplication) : FlowCollector<PresenceSnapshot> {
    override suspend fun emit(value: PresenceSnapshot) {
        if (value.preference == "appear_offline" && application.manualActivity.state.value.game != null) {
            application.account.state.value.session?.token?.let { application.manualActivity.stop(it) }
        }
    }
}
