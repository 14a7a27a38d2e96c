/*
 * Reacts to each account snapshot by deciding whether the settings screen should close; both
 * checks run on every emission, including the ownership check.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.AccountSnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class AccountSnapshotCollector(private val activity: AccountSettingsActivity) : FlowCollector<AccountSnapshot> {
    override suspend fun emit(value: AccountSnapshot) {
        if (!activity.ownsAccount()) {
            activity.finish()
        }
        // In e-mail-only mode, close once the loaded profile no longer needs verification.
        if (activity.emailOnly) {
            val profile = value.profile
            // A null profile leaves the screen open; only a present profile whose flag reads false
            // closes it.
            if (profile != null && !profile.optBoolean("emailVerificationRequired")) {
                activity.finish()
            }
        }
    }
}
