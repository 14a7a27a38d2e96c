/*
 * Stores each emitted account snapshot on the activity, then redraws it.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.AccountSnapshot

import kotlinx.coroutines.flow.FlowCollector

internal class AccountCollector(
    private val activity: ConnectedActivity,
) : FlowCollector<AccountSnapshot> {
    override suspend fun emit(value: AccountSnapshot) {
        // This must come before render, which reads this field.
        activity.accountSnapshot = value
        activity.render()
    }
}
