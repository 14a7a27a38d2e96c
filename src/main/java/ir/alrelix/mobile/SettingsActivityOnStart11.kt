/*
 * Collects account snapshots and, whenever owns() reports false, dismisses any open dialog and
 * then finishes the screen; the snapshot contents are never read.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.AccountSnapshot

import kotlinx.coroutines.flow.FlowCollector

internal class SettingsActivityOnStart11(
    private val activity: SettingsActivity
) : FlowCollector<AccountSnapshot> {
    override suspend fun emit(value: AccountSnapshot) {
        if (!activity.owns()) {
            val dialog = activity.dialog
            if (dialog != null) {
                dialog.dismiss()
            }
            activity.finish()
        }
    }
}
