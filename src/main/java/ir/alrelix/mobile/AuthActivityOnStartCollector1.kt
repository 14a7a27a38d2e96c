/*
 * Collects onboarding snapshots from a flow and renders each one on the activity it was given.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.OnboardingSnapshot

import kotlinx.coroutines.flow.FlowCollector

internal class AuthActivityOnStartCollector1(private val activity: AuthActivity):
    FlowCollector<OnboardingSnapshot> {
    override suspend fun emit(value: OnboardingSnapshot) {
        activity.render(value)
    }
}
