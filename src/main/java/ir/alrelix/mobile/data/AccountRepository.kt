/*
 * Manages the account session for the app and publishes every change as an AccountSnapshot through
 * a StateFlow. Each operation asks SessionState for a ticket, calls the remote auth API through
 * NativeApi, and hands the status and body back to SessionState; if the ticket has been
 * superseded, the result is dropped. Sign-in, registration, code verification and resend share the
 * authentication mutex, and all of them release it in settleAuthentication. Every read or write of
 * saved credentials goes through the persistence mutex, and each one first re-checks
 * session.record() so it cannot undo a newer session.
 */
package ir.alrelix.mobile.data

import android.content.Context
import ir.alrelix.mobile.model.AccountValidation
import ir.alrelix.mobile.model.VerificationChallenge
import ir.alrelix.mobile.network.NativeApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import kotlin.coroutines.coroutineContext

/**
 * Takes the storage directly, so a caller can supply a different SessionStorage than the encrypted
 * one the public constructor builds.
 */
class AccountRepository internal constructor(private val api: NativeApi, private val store: SessionStorage,) {
    constructor(context: Context, api: NativeApi,) : this(api, EncryptedSessionStorage(context))

    /**
     * Holds the authoritative status, record and challenge id; snapshots are only copies built
     * from it by publish.
     */
    private val session = SessionState()
    /**
     * The only writer of state; replaced whole rather than mutated, so collectors see each step.
     */
    private val mutable = MutableStateFlow(AccountSnapshot())
    val state: StateFlow<AccountSnapshot> = mutable.asStateFlow()
    /**
     * Serialises store load, save and clear so a clear from one flow cannot interleave with a save
     * from another.
     */
    private val persistence = Mutex()
    /**
     * Taken with tryLock, so a second sign-in attempt while one runs returns at once instead of
     * queueing.
     */
    private val authentication = Mutex()
    /**
     * Lets logout and cancelPendingAuthentication cancel the coroutine that currently holds the
     * authentication lock.
     */
    private var authenticationJob = null as Job?
    private var credentials = null as Credentials?

    suspend fun restore() {
        val ticket = session.beginValidation()
        // Replaces the whole snapshot, so any profile, error or verification shown before is
        // cleared while the saved session is read.
        mutable.value = AccountSnapshot(status = SessionState.Status.CHECKING)
        val loaded = try {
            persistence.withLock { store.load() }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // The error is shown only if no newer validation started meanwhile.
            if (session.isCurrent(ticket)) {
                mutable.value = AccountSnapshot(
                    error = "Saved sign-in could not be opened. Please sign in again.",
                )
            }
            return
        }
        // A newer validation or sign-in may have begun while storage was loading; its state must
        // not be overwritten with the stale load.
        if (!session.isCurrent(ticket)) return
        session.restore(loaded)
        if (loaded == null) {
            publish(profile = null)
            return
        }
        // Starts its own ticket, which supersedes the one taken above.
        validate()
    }

    suspend fun validate() {
        val ticket = session.beginValidation()
        // Publishes the current status before the network call; if no record exists, this is the
        // last step.
        publish()
        val expected = session.record() ?: return
        try {
            val response = api.request("GET", "/api/auth/me", expected.token)
            // A false result means SessionState did not accept this response for this ticket, so
            // nothing is published.
            if (!session.validation(ticket, response.status, response.body)) return
            // A record that survives validation means the token is still held; a 200 refreshes the
            // profile, and any other status keeps the token but shows the server's error.
            if (session.record() != null) {
                if (!session.isCurrent(ticket)) return
                publish(
                    profile = response.body.takeIf { response.status == 200 },
                    error = if (response.status == 200) null else
                        response.body.optString("error", "Sign-in unavailable"),
                )
                return
            }
            persistence.withLock {
                // Re-checked under the lock so a session saved meanwhile by another flow is not
                // wiped.
                if (session.record() == null) store.clear()
            }
            if (session.status() == SessionState.Status.SIGNED_OUT) {
                publish(
                    profile = null,
                    error = response.body.optString("error", "Please sign in again."),
                )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Status 0 with a null body reports a failed request to SessionState, which decides
            // whether this ticket may still publish.
            if (session.validation(ticket, 0, null)) {
                // Offline is non-destructive. A later remote 401 will revoke the token.
                publish(error = "Could not reconnect. Your saved sign-in has been kept.")
            }
        }
    }

    suspend fun login(username: String, password: String,) {
        if (!authentication.tryLock()) return
        // Recorded after the lock is won so cancellation targets only the coroutine that owns the
        // lock.
        authenticationJob = coroutineContext[Job]
        // Kept for resendLogin, which replays the same username and password when a challenge is
        // pending.
        credentials = Credentials(username.trim(), password)
        val ticket = session.beginLogin()
        // Set before publish, because publish copies busy from the current snapshot.
        mutable.value = mutable.value.copy(busy = true)
        publish(profile = null)
        try {
            val response = api.request(
                "POST",
                "/api/auth/login",
                body = JSONObject().put("username", username.trim()).put("password", password),
            )
            val challenge = if (response.status == 202 &&
                response.body.optBoolean("twoFactorRequired")
            ) {
                // The elapsed time is a monotonic millisecond reading, for example 5_000_000_000
                // ns from nanoTime becomes 5000 ms, which resend and expiry checks later compare
                // against.
                VerificationChallenge.parse(
                    result = response,
                    address = response.body.optString("email"),
                    elapsed = System.nanoTime() / 1_000_000,
                )
            } else null
            if (session.login(ticket, response.status, response.body)) {
                // Applied before finishAuthentication so the publish inside it still carries the
                // challenge while the status is CHALLENGE.
                challenge?.let { mutable.value = mutable.value.copy(verification = it) }
                finishAuthentication(response.body, response.status)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            if (session.login(ticket, 0, null)) {
                publish(
                    profile = null,
                    error = "Could not connect. Please try again.",
                )
            }
        } finally {
            // Runs on success, failure and cancellation, so the authentication lock and busy flag
            // are always released.
            settleAuthentication(ticket)
        }
    }

    suspend fun resendLogin() {
        val pending = credentials ?: return
        val current = mutable.value.verification ?: return
        // tryLock is checked last so the lock is taken only once the cooldown and status checks
        // have passed; an earlier false check returns without holding it.
        if (current.resendSeconds(System.nanoTime() / 1_000_000) > 0 ||
            session.status() != SessionState.Status.CHALLENGE ||
            !authentication.tryLock()
        ) {
            return
        }
        authenticationJob = coroutineContext[Job]
        val ticket = session.beginChallengeVerification()
        mutable.value = mutable.value.copy(error = null, busy = true)
        try {
            val response = api.request(
                "POST",
                "/api/auth/login",
                body = JSONObject()
                    .put("username", pending.username)
                    .put("password", pending.password),
            )
            // Unlike login, a 202 alone yields a new challenge here, without checking
            // twoFactorRequired.
            val challenge = if (response.status == 202) {
                VerificationChallenge.parse(
                    result = response,
                    address = response.body.optString("email"),
                    elapsed = System.nanoTime() / 1_000_000,
                )
            } else null
            if (session.login(ticket, response.status, response.body)) {
                challenge?.let { mutable.value = mutable.value.copy(verification = it) }
                finishAuthentication(response.body, response.status)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Checks only the ticket, so a failed resend leaves the session and the existing
            // challenge in place.
            if (session.isCurrent(ticket)) {
                publish(error = "Could not resend the sign-in code. Try again.")
            }
        } finally {
            settleAuthentication(ticket)
        }
    }

    suspend fun register(payload: JSONObject,): RegistrationOutcome {
        if (!authentication.tryLock()) {
            return RegistrationOutcome(false, error = "Another sign-in is still finishing.")
        }
        authenticationJob = coroutineContext[Job]
        val ticket = session.beginLogin()
        mutable.value = mutable.value.copy(busy = true)
        publish(profile = null)
        try {
            val response = api.request("POST", "/api/auth/register", body = payload)
            // false when this attempt has been superseded, for example by
            // cancelPendingAuthentication, and the result is then ignored.
            val accepted = session.login(ticket, response.status, response.body)
            if (!accepted) {
                return RegistrationOutcome(false, error = "Account creation was cancelled.")
            }
            finishAuthentication(response.body, response.status)
            // accepted is true only if the response left the session SIGNED_IN; a challenge or
            // error response reports false with the published error.
            return RegistrationOutcome(
                accepted = session.status() == SessionState.Status.SIGNED_IN,
                code = response.body.optString("code"),
                error = mutable.value.error,
            )
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            if (session.login(ticket, 0, null)) {
                publish(
                    profile = null,
                    error = "Account creation was not confirmed. Try signing in before retrying.",
                )
            }
            return RegistrationOutcome(false, error = mutable.value.error)
        } finally {
            settleAuthentication(ticket)
        }
    }

    suspend fun refreshProfile() {
        val expected = session.record() ?: return
        // Each refresh takes a new generation; logout and later refreshes bump it, so a slower
        // earlier response is discarded.
        val generation = ++profileGeneration
        try {
            val response = api.request("GET", "/api/auth/me", expected.token)
            if (generation != profileGeneration) return
            val current = session.record()
            if (current?.token != expected.token) return
            // An authorisation rejection signs out only if the same token is still current.
            if (response.status in setOf(401, 403)) {
                revokeIfCurrent(expected.token)
                return
            }
            if (response.status != 200) return
            // A validation ticket is taken only after a 200 and the token check, so failed
            // refreshes never supersede other flows.
            val ticket = session.beginValidation()
            if (!session.validation(ticket, response.status, response.body)) return
            val record = session.record()
            if (record == null) {
                revokeStorage()
                publish(profile = null, error = "Sign in again.")
                return
            }
            if (session.status() != SessionState.Status.SIGNED_IN) return
            persistence.withLock {
                // Saves the refreshed record only if no other sign-in replaced the token while
                // waiting for the lock.
                if (session.record()?.token == record.token) store.save(record)
            }
            if (session.isCurrent(ticket)) publish(response.body)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Non-fatal: the next cold-start validation decides whether authorization is lost.
        }
    }

    private suspend fun revokeStorage() {
        persistence.withLock {
            if (session.record() == null) store.clear()
        }
    }

    suspend fun verify(code: String,) {
        if (!authentication.tryLock()) return
        // Read before the status check so the code is sent for the challenge that was current when
        // verify was called.
        val challengeId = session.challengeId()
        if (session.status() != SessionState.Status.CHALLENGE) {
            // These early returns happen before the try, so the lock must be released here rather
            // than by settleAuthentication.
            authentication.unlock()
            return
        }
        val activeChallenge = mutable.value.verification
        // A missing challenge compares as not expired, so only AccountValidation.code decides.
        val expired = activeChallenge?.expired(System.nanoTime() / 1_000_000) == true
        if (expired || !AccountValidation.code(code)) {
            mutable.value = mutable.value.copy(
                error = if (expired) {
                    "This code expired. Request a new one."
                } else {
                    "Enter the 6-digit code."
                },
            )
            authentication.unlock()
            return
        }
        authenticationJob = coroutineContext[Job]
        val ticket = session.beginChallengeVerification()
        mutable.value = mutable.value.copy(busy = true)
        try {
            val response = api.request(
                "POST",
                "/api/auth/login/verify",
                body = JSONObject().put("challengeId", challengeId).put("code", code),
            )
            if (session.login(ticket, response.status, response.body)) {
                finishAuthentication(response.body, response.status)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            if (session.login(ticket, 0, null)) {
                publish(profile = null, error = "Could not verify the code. Please try again.")
            }
        } finally {
            settleAuthentication(ticket)
        }
    }

    private suspend fun settleAuthentication(ticket: SessionState.Ticket,) {
        try {
            // A superseded ticket with no record means this attempt was abandoned, so any
            // credentials it may have saved are cleared.
            if (!session.isCurrent(ticket) && session.record() == null) {
                // NonCancellable lets the clear finish even while this coroutine is being
                // cancelled by logout or cancelPendingAuthentication.
                withContext(NonCancellable) {
                    persistence.withLock {
                        if (session.record() == null) {
                            try {
                                store.clear()
                            } catch (_: Exception) {
                                mutable.value = mutable.value.copy(
                                    error = "This device could not clear saved sign-in. " +
                                        "Check its storage before restarting.",
                                )
                            }
                        }
                    }
                }
            }
        } finally {
            authenticationJob = null
            authentication.unlock()
            mutable.value = mutable.value.copy(busy = false)
        }
    }

    private suspend fun finishAuthentication(body: JSONObject, status: Int,) {
        // Non-2xx bodies supply the message, cut to 300 characters; a 2xx gives none unless saving
        // fails.
        var warning = if (status in 200..299) null else
            body.optString("error", "Sign-in failed").take(300)
        // A challenge with no record yet means the user still has to enter a code.
        val pendingVerification = session.status() == SessionState.Status.CHALLENGE &&
            session.record() == null
        if (pendingVerification) {
            // Keep the typed credentials while a challenge is pending so the code can be resent.
        } else {
            credentials = null
        }
        val record = session.record()
        if (record != null) {
            persistence.withLock {
                // The return leaves finishAuthentication itself, since withLock is inline, so a
                // session replaced meanwhile is not saved or published.
                if (session.record()?.token != record.token) return
                try {
                    store.save(record)
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    warning = "Signed in, but this device could not save the session."
                }
                // Checked again after the save because signOut can run while the store is writing.
                if (session.record()?.token != record.token) return
            }
        }
        // Keep the bearer token out of the ordinary account snapshot.
        val profile = record?.let { JSONObject(body.toString()).apply { remove("token") } }
        publish(profile, warning)
    }

    suspend fun logout() {
        // Invalidates any refreshProfile still waiting on the network.
        profileGeneration++
        credentials = null
        authenticationJob?.cancel()
        authenticationJob = null
        val bearer = session.record()
        session.signOut()
        // The snapshot goes signed out before storage or network work, so the UI changes at once.
        publish(null)
        persistence.withLock {
            if (session.record() == null) store.clear()
        }
        // The server logout is best-effort and runs last with the token captured before signOut;
        // failures other than cancellation are ignored.
        if (bearer != null) {
            try { api.request("POST", "/api/auth/logout", bearer.token, JSONObject()) }
            catch (error: CancellationException) { throw error }
            catch (_: Exception) {}
        }
    }

    fun cancelPendingAuthentication() {
        // Does nothing once signed in; otherwise it aborts a running auth job or a CHECKING or
        // CHALLENGE state and resets the snapshot to defaults.
        if (
            mutable.value.status != SessionState.Status.SIGNED_IN &&
            (authenticationJob != null ||
                session.status() in setOf(SessionState.Status.CHECKING, SessionState.Status.CHALLENGE))
        ) {
            authenticationJob?.cancel()
            authenticationJob = null
            session.signOut()
            mutable.value = AccountSnapshot()
            credentials = null
        }
    }

    suspend fun revokeIfCurrent(token: String,) {
        val current = session.record()
        // Only the token that was rejected is revoked, so a newer session survives a late 401.
        if (current?.token != token) return
        session.signOut()
        publish(profile = null, error = "This session was signed out. Please sign in again.")
        persistence.withLock { if (session.record() == null) store.clear() }
    }

    /**
     * The profile defaults to the one already shown, so calls that pass only an error keep it.
     */
    private fun publish(profile: JSONObject? = mutable.value.profile, error: String? = null,) {
        mutable.value = AccountSnapshot(
            status = session.status(),
            session = session.record(),
            profile = profile,
            error = error,
            challengeId = session.challengeId(),
            busy = mutable.value.busy,
            verification = mutable.value.verification.takeIf {
                // Verification survives only while the status is CHALLENGE, so any other status
                // drops it.
                session.status() == SessionState.Status.CHALLENGE
            },
        )
    }

    /**
     * Lives only between a login that returned a challenge and the end of that challenge;
     * finishAuthentication, logout and cancellation clear it.
     */
    private class Credentials(val username: String, val password: String,)

    /**
     * Compared by refreshProfile after its request returns; any increment in between makes that
     * response stale.
     */
    private var profileGeneration = 0L
}
