package ir.alrelix.mobile.model

import org.json.JSONObject

/** In-memory registration form. Its string form never exposes the fields. */
class RegistrationInput(
    val username: String,
    val nickname: String,
    password: String,
    invite: String,
    email: String,
) {
    /**
     * The password is sent untrimmed in payload, unlike the other fields.
     */
    val password: String = password
    val invite: String = invite
    val email: String = email
    /**
     * The fields remain readable through their properties; only the string form is hidden.
     */
    override fun toString() = "RegistrationInput(redacted)"

    /** @param challenge bound email challenge ID for an email-enforced policy. @param code email verification code. @return the fixed register payload. */
    fun payload(emailRequired: Boolean, challenge: VerificationChallenge? = null, code: String = ""): JSONObject =
        JSONObject()
            .put("username", username.trim())
            .put("nickname", nickname.trim())
            .put("password", password)
            .put("regCode", invite.trim())
            .apply {
                // Without an email requirement, email, challenge and code are left out even when
                // supplied.
                if (emailRequired) {
                    put("email", email.trim())
                    // The code is sent only with a challenge; a code without one is dropped.
                    challenge?.let { put("emailChallengeId", it.id); put("emailCode", code) }
                }
            }
}
