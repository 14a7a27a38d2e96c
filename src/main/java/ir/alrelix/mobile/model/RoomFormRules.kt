/*
 * Returns an error message or null; names are measured after trimming, passwords untrimmed, and
 * blank passwords are refused.
 */
package ir.alrelix.mobile.model

object RoomFormRules {
    fun nameError(name: String): String? =
        if (name.trim().length in 1..64) null else "Enter a room name between 1 and 64 characters."

    fun passwordError(password: String): String? =
        when {
            password.isBlank() -> "Enter a room password."
            password.length > 128 -> "Room passwords can have at most 128 characters."
            else -> null
        }
}
