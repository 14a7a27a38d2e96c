/*
 * Immutable view of onboarding state: the registration policy, loading and busy flags, a pending
 * verification challenge, completion, a reset state and messages.
 */
package ir.alrelix.mobile.data

import ir.alrelix.mobile.model.RegistrationPolicy
import ir.alrelix.mobile.model.VerificationChallenge

data class OnboardingSnapshot(
    val policy: RegistrationPolicy? = null,
    val loading: Boolean = false,
    val busy: Boolean = false,
    val challenge: VerificationChallenge? = null,
    val done: Boolean = false,
    val resetState: String = "",
    val error: String? = null,
    val feedback: String? = null
)
