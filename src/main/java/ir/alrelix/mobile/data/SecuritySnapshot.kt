/*
 * Holds the security screen's state: the account JSON, the signed-in devices, any pending
 * verification challenge, and the loading, busy, error and feedback fields.
 */
package ir.alrelix.mobile.data

import ir.alrelix.mobile.model.SignedInDevice
import ir.alrelix.mobile.model.VerificationChallenge
import org.json.JSONObject

/**
 * Updates go through copy, and the defaults give an idle snapshot with no account.
 */
data class SecuritySnapshot(
    val account: JSONObject? = null,
    val devices: List<SignedInDevice> = emptyList(),
    val challenge: VerificationChallenge? = null,
    val loading: Boolean = false,
    val busy: String = "",
    val error: String? = null,
    val feedback: String? = null
)
