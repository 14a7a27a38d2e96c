/*
 * Keeps the security view of one signed-in session (account fields, signed-in devices, a pending
 * email verification and busy, error and feedback text) in a StateFlow that screens observe.
 * setAccount supplies the session. load then fetches the profile and the session list. Each change
 * runs through mutate, which marks one busy area and refuses to overlap with other work. Two
 * counters let late responses be dropped instead of overwriting newer state. Identities pushed in
 * through applyAuthIdentity are kept in identities and merged over later profile responses.
 */
package ir.alrelix.mobile.data

import ir.alrelix.mobile.model.AccountValidation
import ir.alrelix.mobile.model.IdentityUpdates
import ir.alrelix.mobile.model.ProfileIdentity
import ir.alrelix.mobile.model.SignedInDevice
import ir.alrelix.mobile.model.VerificationChallenge
import ir.alrelix.mobile.network.NativeApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * elapsed is a monotonic millisecond clock (nanoTime divided by a million) used for the resend and
 * expiry checks on verification challenges.
 */
internal class AccountSecurityRepository(
    private val api: NativeApi,
    private val accounts: AccountRepository,
    private val elapsed: () -> Long = { System.nanoTime() / 1_000_000L },
) {
    // Changes only when the session token changes. It serves as the ticket that mutate and load
    // compare against before writing.
    private var generation = 0L
    // Bumped by every load, every mutate and every token change, so only the newest load may
    // publish its results.
    private var loadGeneration = 0L
    private var record: SessionRecord? = null
    private val identities = IdentityUpdates(1)
    private val mutable = MutableStateFlow(SecuritySnapshot())
    val state: StateFlow<SecuritySnapshot> = mutable.asStateFlow()

    // With the same token (null to null included), only the record is replaced and the state is
    // kept. A different token invalidates all in-flight work through both counters and resets the
    // snapshot and the identity cache.
    fun setAccount(next: SessionRecord?) {
        if (next?.token == record?.token) {
            record = next
            return
        }
        generation += 1
        loadGeneration += 1
        record = next
        identities.clear()
        mutable.value = SecuritySnapshot()
    }

    // Identities for another user, or arriving with no session, are ignored. A matching identity
    // is stored even before an account is loaded, so the next load can merge it; the visible
    // account is only updated when its userId matches.
    fun applyAuthIdentity(value: JSONObject) {
        val active = record ?: return
        val identity = ProfileIdentity.parse(value) ?: return
        if (identity.id != active.userId) return
        identities.put(identity)
        val current = mutable.value.account ?: return
        if (current.optString("userId") != active.userId) return
        val merged = identity.merge(current)
        // These two timestamps are copied from the raw payload rather than through merge, so an
        // explicit null can clear a value.
        for (key in listOf("usernameChangeAvailableAt", "usernameChangedAt")) {
            if (value.has(key)) {
                val stamp = value.opt(key)
                // Only explicit nulls or non-negative timestamps are copied over.
                if (stamp == JSONObject.NULL || (stamp is Number && stamp.toLong() >= 0)) {
                    merged.put(key, stamp)
                }
            }
        }
        // JSONObject has no value equality, so the serialized text is compared to avoid emitting
        // an unchanged account as a new snapshot.
        if (merged.toString() != current.toString()) {
            mutable.value = mutable.value.copy(account = merged)
        }
    }

    // True while the given ticket still belongs to the signed-in session.
    private fun current(ticket: Long, token: String): Boolean =
        ticket == generation && record?.token == token

    // Skips while a change is busy. Example: loadGeneration 4 gives this call refresh 5; if a
    // second load starts meanwhile it takes 6, and the first call's writes are all dropped.
    suspend fun load() {
        val active = record ?: return
        if (mutable.value.busy.isNotEmpty()) return
        val session = generation
        val refresh = loadGeneration + 1
        loadGeneration = refresh
        // Captured before the request, so identities that arrive during the fetch are layered over
        // the response by mergeAfter.
        val identitySequence = identities.sequence
        mutable.value = mutable.value.copy(loading = true, error = null)
        try {
            val profileResult = api.request("GET", "/api/profile/account", active.token)
            // An expired session is handed to accounts.revokeIfCurrent, and the load ends there.
            if (profileResult.status == 401) return accounts.revokeIfCurrent(active.token)
            val account = profileResult.requireSuccess().getJSONObject("account")
            // A profile for a different user throws here and surfaces through the catch as an
            // error message.
            require(account.getString("userId") == active.userId)
            if (!current(session, active.token) || refresh != loadGeneration) return
            val protectedAccount = identities.mergeAfter(account, identitySequence)
            // The account is published before the session list is fetched, so it stays visible
            // even if that second request fails.
            mutable.value = mutable.value.copy(account = protectedAccount)
            val sessionsResult = api.request("GET", "/api/sessions", active.token)
            if (sessionsResult.status == 401) return accounts.revokeIfCurrent(active.token)
            val array = sessionsResult.requireSuccess().getJSONArray("sessions")
            val count = minOf(array.length(), 200)
            // At most 200 entries are parsed, and sorting on the Boolean puts the current device
            // (true) first.
            val values = (0 until count).map { index -> SignedInDevice.parse(array.getJSONObject(index)) }
                .sortedByDescending { item -> item.current }
            if (current(session, active.token) && refresh == loadGeneration) {
                mutable.value = mutable.value.copy(devices = values, loading = false)
            }
        } catch (caught: CancellationException) {
            // Rethrown so that coroutine cancellation is never shown as an error.
            throw caught
        } catch (caught: Exception) {
            if (current(session, active.token) && refresh == loadGeneration) {
                mutable.value = mutable.value.copy(
                    loading = false,
                    error = caught.message?.take(300) ?: "Security details unavailable.",
                )
            }
        }
    }

    // Refuses to start while another change is busy or a load is running. The action sees the
    // record and generation captured here. Failures thrown by require, check or error inside the
    // action become the error text, cut to 300 characters.
    private suspend fun mutate(
        area: String,
        action: suspend (record: SessionRecord, ticket: Long) -> Unit,
    ) {
        val active = record ?: return
        if (mutable.value.busy.isNotEmpty() || mutable.value.loading) return
        val ticket = generation
        loadGeneration += 1
        mutable.value = mutable.value.copy(busy = area, error = null, feedback = null)
        try {
            action(active, ticket)
        } catch (caught: CancellationException) {
            throw caught
        } catch (caught: Exception) {
            if (current(ticket, active.token)) {
                mutable.value = mutable.value.copy(
                    error = caught.message?.take(300)
                        ?: "Change not confirmed. Refresh before retrying.",
                )
            }
        } finally {
            // busy is cleared on success, failure or cancellation, but only for the same session;
            // otherwise setAccount has already reset the snapshot.
            if (current(ticket, active.token)) {
                mutable.value = mutable.value.copy(busy = "")
            }
        }
    }

    // Once the email is verified, replacement is refused here.
    suspend fun requestEmail(address: String) = mutate("email") { active, ticket ->
        mutable.value.account?.let { account ->
            check(!account.optBoolean("emailVerified")) {
                "Email replacement is not available here. Contact Support."
            }
        }
        require(AccountValidation.email(address)) { "Enter a valid email address." }
        // When there is no challenge, the wait counts as zero, so the first request is allowed.
        check((mutable.value.challenge?.resendSeconds(elapsed()) ?: 0L) == 0L) {
            "Wait before requesting another code."
        }
        val response = api.request(
            "POST",
            "/api/account/email/verification/request",
            active.token,
            JSONObject().put("email", address.trim()),
        )
        response.requireSuccess()
        // The trimmed address and the clock reading at response time are stored with the challenge
        // for the later confirm and expiry check.
        val challenge = VerificationChallenge.parse(response, address.trim(), elapsed())
        if (current(ticket, active.token)) {
            mutable.value = mutable.value.copy(
                challenge = challenge,
                feedback = "Verification requested. Check your inbox and spam folder.",
            )
        }
    }

    // Drops the pending challenge so a different address can be entered. It does nothing while a
    // change is running.
    fun changeEmailDraft() {
        if (mutable.value.busy.isEmpty()) {
            mutable.value = mutable.value.copy(challenge = null, error = null, feedback = null)
        }
    }

    // The confirm request sends the address stored in the challenge, not any newer input.
    suspend fun verifyEmail(code: String) = mutate("email") { active, ticket ->
        val pending = mutable.value.challenge ?: error("Request a verification code first.")
        require(AccountValidation.code(code)) { "Enter the 6-digit code." }
        check(!pending.expired(elapsed())) { "This code expired. Request a new one." }
        api.request(
            "POST",
            "/api/account/email/verification/confirm",
            active.token,
            JSONObject()
                .put("email", pending.address)
                .put("challengeId", pending.id)
                .put("code", code),
        ).requireSuccess()
        if (current(ticket, active.token)) {
            // Rebuilding the account from its text produces a new object instead of editing the
            // one already emitted; with no account, it starts from an empty object.
            mutable.value = mutable.value.copy(
                account = JSONObject(mutable.value.account?.toString() ?: "{}")
                    .put("email", pending.address)
                    .put("emailVerified", true),
                challenge = null,
                feedback = "Email verified. Password recovery is available.",
            )
            accounts.refreshProfile()
        }
    }

    suspend fun changePassword(
        currentPassword: String,
        newPassword: String,
        confirmation: String,
    ) = mutate("password") { active, ticket ->
        require(currentPassword.isNotEmpty()) { "Enter your current password." }
        // password returns a problem message or null; a message is thrown, which mutate shows as
        // the error.
        AccountValidation.password(newPassword, mutable.value.account?.optString("username").orEmpty())
            ?.let { problem -> throw IllegalArgumentException(problem) }
        require(newPassword == confirmation) { "The passwords do not match." }
        val response = api.request(
            "POST",
            "/api/profile/update",
            active.token,
            JSONObject()
                .put("currentPassword", currentPassword)
                .put("newPassword", newPassword),
        ).requireSuccess()
        if (current(ticket, active.token)) {
            // The server signs out other sessions on a password change, so only the current device
            // stays listed. The old account is kept if the response has no user.
            mutable.value = mutable.value.copy(
                account = response.optJSONObject("user") ?: mutable.value.account,
                devices = mutable.value.devices.filter { item -> item.current },
                feedback = "Password changed. Other devices were signed out; this session remains active.",
            )
            accounts.refreshProfile()
        }
    }

    // The device must be in the loaded list, and the current device cannot be removed here.
    suspend fun revokeDevice(id: String) = mutate("devices") { active, ticket ->
        val target = mutable.value.devices.firstOrNull { item -> item.id == id }
            ?: error("Refresh the device list first.")
        check(!target.current) { "Use Sign out to leave this device." }
        val response = api.request(
            "DELETE",
            "/api/sessions/${target.id}",
            active.token,
        ).requireSuccess()
        if (current(ticket, active.token)) {
            // If the server reports that this session itself was revoked, sign-out is left to
            // accounts.
            if (response.optBoolean("currentRevoked")) {
                accounts.revokeIfCurrent(active.token)
            } else {
                mutable.value = mutable.value.copy(
                    devices = mutable.value.devices.filter { item -> item.id != id },
                    feedback = "Device signed out.",
                )
            }
        }
    }

    suspend fun revokeOthers() = mutate("devices") { active, ticket ->
        api.request("POST", "/api/sessions/logout-others", active.token, JSONObject()).requireSuccess()
        if (current(ticket, active.token)) {
            mutable.value = mutable.value.copy(
                devices = mutable.value.devices.filter { item -> item.current },
                feedback = "Other devices were signed out.",
            )
        }
    }

    // The username is checked untrimmed as 4 to 32 ASCII letters, digits or underscores. The
    // nickname is trimmed and counted in code points, so an emoji made of two chars counts as one.
    // The nickname rejects characters below space and DEL. The bio may hold line breaks but not
    // NUL.
    suspend fun updateIdentity(username: String, nickname: String, bio: String) =
        mutate("profile") { active, ticket ->
            require(username.matches(Regex("[A-Za-z0-9_]{4,32}"))) {
                "Username must be 4-32 letters, numbers or underscores."
            }
            val name = nickname.trim()
            require(
                name.isNotEmpty() &&
                    name.codePointCount(0, name.length) <= 32 &&
                    name.all { character -> character >= ' ' && character != '\u007F' }
            ) { "Display name must be 1-32 characters." }
            val about = bio.trim()
            require(
                about.codePointCount(0, about.length) <= 200 &&
                    about.none { character -> character == '\u0000' }
            ) { "About me must be 200 characters or fewer." }
            val response = api.request(
                "POST",
                "/api/profile/update",
                active.token,
                JSONObject()
                    .put("username", username)
                    .put("nickname", name)
                    .put("bio", about),
            ).requireSuccess()
            if (current(ticket, active.token)) {
                mutable.value = mutable.value.copy(
                    account = response.getJSONObject("user"),
                    feedback = "Profile saved.",
                )
                accounts.refreshProfile()
            }
        }
}
