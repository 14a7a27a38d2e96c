/*
 * Runs the onboarding screens: registration with optional email verification, password recovery
 * requests, and reset-link validation and completion. Each step is published as an
 * OnboardingSnapshot through a StateFlow. Every suspend call captures the generation counter
 * before its network request and writes a result only if the counter is unchanged. cancel,
 * dismissCompleted, loadPolicy and openReset bump the counter, so any older in-flight result is
 * dropped. A separate owner id lets one caller claim the flow with beginFlow and later cancel or
 * dismiss it only while it still holds that id. submit does nothing until loadPolicy has stored a
 * policy.
 */
package ir.alrelix.mobile.data

import ir.alrelix.mobile.model.AccountValidation
import ir.alrelix.mobile.model.RegistrationInput
import ir.alrelix.mobile.model.RegistrationPolicy
import ir.alrelix.mobile.model.VerificationChallenge
import ir.alrelix.mobile.network.ApiFailure
import ir.alrelix.mobile.network.NativeApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * elapsed defaults to monotonic milliseconds from System.nanoTime, so challenge expiry and resend
 * delays are not affected by wall-clock changes.
 */
class OnboardingRepository(
    private val api: NativeApi,
    private val account: AccountRepository,
    private val elapsed: () -> Long = { System.nanoTime() / 1_000_000L },
) {
    private val mutable = MutableStateFlow(OnboardingSnapshot())
    val state: StateFlow<OnboardingSnapshot> = mutable.asStateFlow()
    // Incremented by every reset-style call; an async operation whose captured copy no longer
    // matches treats its result as stale and discards it.
    private var generation = 0L
    // flowCounter only grows; flowOwner holds the id of the current holder, with 0 meaning nobody
    // owns the flow.
    private var flowCounter = 0L
    private var flowOwner = 0L
    private var registration: RegistrationInput? = null
    private var resetToken: String? = null

    // Clears any previous flow before handing out a fresh id; for example, the first call returns
    // 1 and the second returns 2, after which id 1 no longer owns anything.
    fun beginFlow(): Long {
        cancel()
        flowCounter += 1
        flowOwner = flowCounter
        return flowCounter
    }

    // A zero owner never matches, so passing 0 cannot act on a flow that was released and reset to
    // 0.
    fun ownsFlow(owner: Long) = owner != 0L && owner == flowOwner

    fun cancelFlow(owner: Long) {
        if (ownsFlow(owner)) {
            cancel()
            flowOwner = 0L
        }
    }

    // Unlike cancelFlow, this clears the screen state but leaves the account's pending
    // authentication alone.
    fun dismissFlow(owner: Long) {
        if (ownsFlow(owner)) {
            dismissCompleted()
            flowOwner = 0L
        }
    }

    fun cancel() {
        generation++
        registration = null
        resetToken = null
        mutable.value = OnboardingSnapshot()
        // Bumping generation first means any running submit or reset ignores its response instead
        // of restoring the cleared state.
        account.cancelPendingAuthentication()
    }

    /** Resets the flow state without cancelling pending authentication. */
    fun dismissCompleted() {
        generation++
        registration = null
        resetToken = null
        mutable.value = OnboardingSnapshot()
    }

    // Starts from a blank loading snapshot and also drops stored registration input and reset
    // token, so it supersedes any in-flight registration step.
    suspend fun loadPolicy() {
        account.cancelPendingAuthentication()
        val token = ++generation
        registration = null
        resetToken = null
        mutable.value = OnboardingSnapshot(loading = true)
        try {
            val policy = RegistrationPolicy.parse(api.request("GET", "/api/auth/registration-policy").requireSuccess())
            if (token == generation) mutable.value = OnboardingSnapshot(policy = policy)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            if (token == generation) mutable.value = OnboardingSnapshot(
                error = "Registration availability could not be checked. Retry when connected.",
            )
        }
    }

    // Two phases. With no challenge, the form input and its confirmation are validated. If the
    // policy requires email, a code is requested and the input is stored; otherwise the account is
    // registered at once. With a challenge, the stored input is reused, its own password serves as
    // the confirmation, and code must be valid and unexpired.
    suspend fun submit(input: RegistrationInput, confirmation: String, code: String = "") {
        if (mutable.value.busy) return
        val policy = mutable.value.policy ?: return
        val challenge = mutable.value.challenge
        // If a challenge exists but no input was stored, the call returns silently.
        val source = if (challenge == null) input else registration ?: return
        val passwordConfirmation = if (challenge == null) confirmation else source.password
        val problem = AccountValidation.registration(source, passwordConfirmation, policy)
        if (problem != null) {
            mutable.value = mutable.value.copy(error = problem); return
        }
        if (challenge != null && (challenge.expired(elapsed()) || !AccountValidation.code(code))) {
            mutable.value = mutable.value.copy(
                error = if (challenge.expired(elapsed())) "This code expired. Request a new one." else "Enter the 6-digit code.",
            )
            return
        }
        // Not incremented here, so a cancel or loadPolicy during the request invalidates it.
        val token = generation
        mutable.value = mutable.value.copy(busy = true, error = null, feedback = null)
        try {
            if (policy.emailRequired && challenge == null) {
                val response = api.request("POST", "/api/auth/register/email/request", body = source.payload(true))
                response.requireSuccess()
                val next = VerificationChallenge.parse(response, source.email.trim(), elapsed())
                if (token == generation) {
                    registration = source
                    mutable.value = mutable.value.copy(challenge = next)
                }
            } else {
                // The challenge and code go into the same payload; with no challenge this is the
                // direct-registration path.
                val result = account.register(source.payload(policy.emailRequired, challenge, code))
                if (token == generation) when {
                    result.accepted -> {
                        registration = null
                        mutable.value = mutable.value.copy(challenge = null, done = true)
                    }
                    result.code == "REGISTRATION_POLICY_CHANGED" -> {
                        // loadPolicy bumps generation and publishes a fresh policy snapshot, so
                        // the error lands on that snapshot and the finally block below skips
                        // clearing busy, which the new snapshot already has false.
                        loadPolicy()
                        mutable.value = mutable.value.copy(
                            error = "Registration requirements changed. Check your details and retry.",
                        )
                    }
                    else -> mutable.value = mutable.value.copy(
                        error = result.error
                            ?: "Account creation was not confirmed. Try signing in before retrying.",
                    )
                }
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            if (token == generation) {
                if (failure is ApiFailure && failure.code == "REGISTRATION_POLICY_CHANGED") {
                    loadPolicy()
                    mutable.value = mutable.value.copy(
                        error = "Registration requirements changed. Check your details and retry.",
                    )
                } else {
                    // Server messages are cut to 300 characters before display.
                    mutable.value = mutable.value.copy(
                        error = failure.message?.take(300) ?: "Registration could not continue.",
                    )
                }
            }
        } finally {
            // Only the current operation may release busy; a superseded one leaves the newer state
            // untouched.
            if (token == generation) mutable.value = mutable.value.copy(busy = false)
        }
    }

    // Requires stored input, an active challenge, no running request, and a resend countdown of
    // zero.
    suspend fun resendRegistration() {
        val source = registration ?: return
        val challenge = mutable.value.challenge ?: return
        if (mutable.value.busy || challenge.resendSeconds(elapsed()) > 0) return
        val token = generation
        mutable.value = mutable.value.copy(busy = true, error = null)
        try {
            val response = api.request("POST", "/api/auth/register/email/request", body = source.payload(true))
            response.requireSuccess()
            // The new challenge replaces the old one, restarting its expiry and resend timing from
            // the current elapsed time.
            val next = VerificationChallenge.parse(response, source.email.trim(), elapsed())
            if (token == generation) mutable.value = mutable.value.copy(challenge = next)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            if (token == generation) {
                if (failure is ApiFailure && failure.code == "REGISTRATION_POLICY_CHANGED") {
                    loadPolicy()
                    mutable.value = mutable.value.copy(
                        error = "Registration requirements changed. Check your details and retry.",
                    )
                } else {
                    mutable.value = mutable.value.copy(
                        error = failure.message?.take(300) ?: "Code request failed.",
                    )
                }
            }
        } finally {
            if (token == generation) mutable.value = mutable.value.copy(busy = false)
        }
    }

    // The success feedback is the same whatever account the address belongs to.
    suspend fun requestRecovery(email: String) {
        if (mutable.value.busy) return
        if (!AccountValidation.email(email)) {
            mutable.value = mutable.value.copy(error = "Enter a valid email address.")
            return
        }
        // Recovery does not bump generation; it only checks whether something else did.
        val token = generation
        mutable.value = mutable.value.copy(busy = true, error = null, feedback = null)
        try {
            val body = JSONObject().put("email", email.trim())
            api.request("POST", "/api/auth/password-reset/request", body = body).requireSuccess()
            if (token == generation) mutable.value = mutable.value.copy(
                feedback = "If this address belongs to an eligible account, reset instructions have been requested.",
            )
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            if (token == generation) mutable.value = mutable.value.copy(
                error = failure.message?.take(300) ?: "Recovery is temporarily unavailable.",
            )
        } finally {
            if (token == generation) mutable.value = mutable.value.copy(busy = false)
        }
    }

    /** Validates a reset link; a stale validation never replaces a newer state. */
    suspend fun openReset(token: String) {
        // Here owner is a generation snapshot, not a flow owner id; bumping it makes any earlier
        // validation or completion discard its result.
        val owner = ++generation
        registration = null
        resetToken = null
        mutable.value = OnboardingSnapshot(loading = true, resetState = "checking")
        // Accepts 16 to 512 characters of letters, digits, dot, underscore and hyphen; for
        // example, a 15-character token is rejected without a request.
        val syntactic = Regex("""[A-Za-z0-9._-]{16,512}""").matches(token)
        if (!syntactic) {
            // resetToken stays null on this path, so retryReset does nothing for a malformed link.
            mutable.value = OnboardingSnapshot(resetState = "invalid")
            return
        }
        // Stored before the request so retryReset can revalidate after an unreachable result.
        resetToken = token
        try {
            val body = JSONObject().put("token", token)
            val response = api.request("POST", "/api/auth/password-reset/validate", body = body).requireSuccess()
            if (owner == generation) mutable.value = mutable.value.copy(
                loading = false,
                resetState = response.optString("state").takeIf {
                    it in setOf("valid", "used", "expired")
                } ?: "invalid",
            )
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            if (owner == generation) mutable.value = mutable.value.copy(
                loading = false,
                resetState = "unreachable",
                error = "The reset link could not be checked. Retry when connected.",
            )
        }
    }

    // Only proceeds while a token is held and the last validation said valid.
    suspend fun completeReset(password: String, confirmation: String) {
        val token = resetToken ?: return
        if (mutable.value.busy || mutable.value.resetState != "valid") return
        // The password rules are checked first; the mismatch message appears only when the
        // password itself passes.
        val problem = AccountValidation.password(password)
            ?: if (password != confirmation) "The passwords do not match." else null
        if (problem != null) {
            mutable.value = mutable.value.copy(error = problem); return
        }
        val owner = generation
        mutable.value = mutable.value.copy(busy = true, error = null)
        try {
            val body = JSONObject().put("token", token).put("password", password).put("confirmPassword", confirmation)
            // No requireSuccess here; status and body are read directly, so an error response
            // carrying a state is still interpreted.
            val response = api.request("POST", "/api/auth/password-reset/complete", body = body)
            if (owner == generation) {
                val state = response.body.optString("state")
                when {
                    // Success needs both the state and HTTP 200; clearing the token afterwards
                    // makes retryReset a no-op.
                    state == "success" && response.status == 200 -> {
                        resetToken = null
                        mutable.value = mutable.value.copy(
                            resetState = "success",
                            feedback = "Password changed. Sign in with your new password.",
                        )
                    }
                    // A terminal link state also drops the token, so the link cannot be
                    // resubmitted.
                    state in setOf("invalid", "expired", "used") -> {
                        resetToken = null
                        mutable.value = mutable.value.copy(resetState = state)
                    }
                    else -> mutable.value = mutable.value.copy(
                        error = response.body.optString("error", "Password could not be changed."),
                    )
                }
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            // On a transport failure the token and valid state are kept, so the user can retry or
            // revalidate.
            if (owner == generation) mutable.value = mutable.value.copy(
                error = "Password change was not confirmed. Recheck the link before retrying.",
            )
        } finally {
            if (owner == generation) mutable.value = mutable.value.copy(busy = false)
        }
    }

    suspend fun retryReset() {
        val token = resetToken ?: return
        // Skipped while a request or validation is running, so two validations cannot overlap from
        // here.
        if (!mutable.value.busy && !mutable.value.loading) openReset(token)
    }
}
