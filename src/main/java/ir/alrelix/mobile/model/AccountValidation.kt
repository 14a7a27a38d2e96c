/*
 * Validates account input and returns the message for the first rule that fails, or null when all
 * pass. registration checks policy, username, display name, password, confirmation, invite and
 * email in that order.
 */
package ir.alrelix.mobile.model

import java.util.Locale

internal object AccountValidation {
    /** Returns a user-facing error message, or null when the password is acceptable. */
    fun password(value: String, username: String = ""): String? {
        if (value.length !in 8..128) return "Use 8-128 characters."
        // Only ASCII letters and digits count, so non-Latin characters satisfy none of these
        // classes.
        if (!value.any { it in 'a'..'z' } || !value.any { it in 'A'..'Z' } || !value.any { it in '0'..'9' }) return "Include uppercase, lowercase and a number."
        // Case-insensitive: username Alice rejects the password xALICE9Yz.
        if (username.isNotBlank() && value.lowercase().contains(username.lowercase())) return "Do not include your username."
        return null
    }

    fun registration(input: RegistrationInput, confirmation: String, policy: RegistrationPolicy): String? {
        if (!policy.enabled) return "Account registration is temporarily closed."
        if (!input.username.trim().matches(Regex("[A-Za-z0-9_]{4,32}"))) return "Username must be 4-32 letters, numbers or underscores."
        // Counts code points, so an emoji surrogate pair counts as one; control characters below
        // U+0020 and DEL are rejected.
        if (input.nickname.trim().codePointCount(0, input.nickname.trim().length) !in 1..32 || input.nickname.trim().any { it.code < 32 || it.code == 127 }) return "Display name must be 1-32 characters."
        password(input.password, input.username.trim())?.let { return it }
        if (input.password != confirmation) return "The passwords do not match."
        if (policy.inviteRequired && input.invite.isBlank()) return "Enter an invite code."
        // The email is checked only when the policy requires it.
        if (policy.emailRequired && !email(input.email)) return "Enter a valid email address."
        return null
    }

    fun email(value: String): Boolean {
        val email = value.trim()
        return email.length in 3..254 && email.matches(Regex("[^\\s@]+@[^\\s@]+\\.[^\\s@]+"))
    }

    fun code(value: String) = value.matches(Regex("[0-9]{6}"))
}
