package ir.alrelix.mobile.data

/** Result of a registration request; [accepted] tells whether it was accepted. */
data class RegistrationOutcome(
    val accepted: Boolean,
    val code: String = "",
    val error: String? = null,
)
