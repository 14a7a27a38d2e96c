/*
 * Normalizes room codes by trimming and uppercasing; valid accepts exactly five characters from a
 * fixed alphabet.
 */
package ir.alrelix.mobile.model

object RoomCode {
    private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    fun normalize(value: String): String = value.trim().uppercase()

    fun valid(value: String): Boolean = value.length == 5 && value.all { it in ALPHABET }
}
