/*
 * Holds a verification challenge read from an API response and tracks time against the server
 * clock. parse records the server time (or the device clock if the response has none) together
 * with the caller's elapsed reading. Later calls to now, expired and resendSeconds add the elapsed
 * time since then, so they must get values from that same elapsed clock.
 */
package ir.alrelix.mobile.model

import ir.alrelix.mobile.network.ApiResult
import kotlin.ranges.coerceAtLeast

class VerificationChallenge(
    val id: String,
    val address: String,
    val expiresAt: Long,
    val resendAt: Long,
    private val serverAt: Long,
    private val receivedAt: Long,
) {
    override fun toString() = "VerificationChallenge(redacted)"

    // Server time estimated from the server clock at receipt plus the local elapsed time since then.
    fun now(elapsed: Long) = serverAt + (elapsed - receivedAt).coerceAtLeast(0)
    fun expired(elapsed: Long) = now(elapsed) >= expiresAt
    /**
     * Rounds up to whole seconds: with 1,001 ms left, (1001 + 999) / 1000 = 2; once resendAt has
     * passed the result is 0.
     */
    fun resendSeconds(elapsed: Long) = ((resendAt - now(elapsed)).coerceAtLeast(0) + 999) / 1_000

    companion object {
        fun parse(result: ApiResult, address: String, elapsed: Long): VerificationChallenge {
            val body = result.body
            val id = body.getString("challengeId")
            val expiresAt = body.getLong("expiresAt")
            val resendAt = body.getLong("resendAvailableAt")
            // Throws IllegalArgumentException if the id is empty or over 256 characters, a
            // timestamp is not positive, or resend would come after expiry.
            require(id.length in 1..256 && expiresAt > 0 && resendAt > 0 && resendAt <= expiresAt)
            return VerificationChallenge(
                id = id,
                address = address,
                expiresAt = expiresAt,
                resendAt = resendAt,
                serverAt = result.serverNow ?: System.currentTimeMillis(),
                receivedAt = elapsed,
            )
        }
    }
}
