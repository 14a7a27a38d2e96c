/*
 * Watches account snapshots and closes the group screen once the activity reports itself invalid.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.AccountSnapshot

import kotlinx.coroutines.flow.FlowCollector

internal class GroupActivityAccountCollector(
    private val activity: GroupActivity
) : FlowCollector<AccountSnapshot> {
    override suspend fun emit(value: AccountSnapshot) {
        // The snapshot's contents are ignored, so only valid() decides; the repository account and
        // reactions binding are cleared before finishing.
        if (!activity.valid()) {
            activity.repo.setAccount(null)
            activity.reactions.bind(null, null, emptyList(), false)
            activity.dialog?.dismiss()
            activity.finish()
        }
    }
}
