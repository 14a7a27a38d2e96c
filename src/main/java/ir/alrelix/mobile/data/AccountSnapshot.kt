/*
 * Holds account state whose defaults describe a signed-out account that is not busy and has no
 * session, profile, error or verification.
 */
package ir.alrelix.mobile.data

import ir.alrelix.mobile.model.VerificationChallenge
import org.json.JSONObject

data class AccountSnapshot(
    val status: SessionState.Status = SessionState.Status.SIGNED_OUT,
    val session: SessionRecord? = null,
    val profile: JSONObject? = null,
    val error: String? = null,
    val challengeId: String = "",
    val busy: Boolean = false,
    val verification: VerificationChallenge? = null,
)
