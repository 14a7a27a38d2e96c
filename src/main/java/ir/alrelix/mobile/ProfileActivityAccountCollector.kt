/*
 * Accepts each account snapshot while its session matches the activity's owner and token, and
 * otherwise clears the repository's account and closes the screen.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.AccountSnapshot
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class ProfileActivityAccountCollector(
    private val activity: ProfileActivity,
    private val refreshed: Ref.BooleanRef
) : FlowCollector<AccountSnapshot> {
    override suspend fun emit(value: AccountSnapshot) {
        val nextSession = value.session
        // A null session gives null for both fields, so it matches only when owner and token are
        // null too.
        if (nextSession?.userId == activity.owner && nextSession?.token == activity.token) {
            activity.repository.setAccount(value.session)
            // The shared flag limits this to one reload per collection.
            if (!refreshed.element) {
                refreshed.element = true
                activity.reload()
            }
            return
        }
        activity.repository.setAccount(null)
        activity.finish()
    }
}
