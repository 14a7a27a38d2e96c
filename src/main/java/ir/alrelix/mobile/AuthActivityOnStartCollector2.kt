/*
 * Re-renders the activity whenever an account snapshot is emitted.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.AccountSnapshot

import kotlinx.coroutines.flow.FlowCollector

internal class AuthActivityOnStartCollector2(private val activity: AuthActivity) :
    FlowCollector<AccountSnapshot> {
    override suspend fun emit(value: AccountSnapshot) {
        // The emitted snapshot is ignored, and the latest onboarding state value is rendered
        // instead.
        activity.render(activity.app.onboarding.state.value)
    }
}
